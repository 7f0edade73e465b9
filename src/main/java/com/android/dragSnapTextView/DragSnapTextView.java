/*
 * Hosts one caption strip that settextandaddview creates on first use and then reuses, and that
 * can be dragged up and down, tapped or long-pressed. All touch handling sits in the strip's own
 * listener. Across one gesture that listener shares downY, downTranslation, dragging and
 * longPressed, and it posts longPressRunnable on this view. A drag past the touch slop cancels the
 * pending long press. A long press that has fired blocks both dragging and the tap.
 */
package com.android.dragSnapTextView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A caption strip across the picture. The strip is dragged up and down inside this view; a tap on
 * it reports onTextClick, a long press reports onLongPress. Touches beside the strip pass to the
 * views below.
 */
public class DragSnapTextView extends FrameLayout {

    private TextView stripView;
    /**
     * Never null: settextandaddview turns a null text into "".
     */
    private String snapText = "";
    private SnapTextListener snapListener;

    /**
     * Raw screen Y at ACTION_DOWN. Raw coordinates are used because the strip moves under the
     * finger, and coordinates relative to the translated strip would drift.
     */
    private float downY;
    private float downTranslation;
    /**
     * Both flags are reset on each ACTION_DOWN. dragging is set once the slop is passed, and
     * longPressed is set by longPressRunnable.
     */
    private boolean dragging;
    private boolean longPressed;
    /**
     * Runs on the UI thread after the long-press timeout unless a drag, ACTION_UP or ACTION_CANCEL
     * removes it first.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (snapListener != null) {
                snapListener.onLongPress();
            }
        }
    };

    public DragSnapTextView(Context context) {
        super(context);
    }

    public DragSnapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSnapListener(SnapTextListener listener) {
        snapListener = listener;
    }

    /**
     * The text on the strip, or "" when the strip was removed.
     */
    public String getSnapText() {
        // Text is reported only while the strip is attached here, so a strip detached from this
        // view reads as "" even though snapText still holds the old text.
        return stripView != null && stripView.getParent() == this ? snapText : "";
    }

    /**
     * Sets the strip's text, putting the strip back if it was removed.
     */
    public void settextandaddview(String text) {
        snapText = text == null ? "" : text;
        // Built once and kept, so a strip that is added back keeps its earlier translation.
        if (stripView == null) {
            stripView = createStrip();
        }
        stripView.setText(snapText);
        // Added only when the strip is not already attached here, so repeated calls do not add it
        // twice.
        if (stripView.getParent() != this) {
            addView(stripView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        }
    }

    private TextView createStrip() {
        final TextView strip = new TextView(getContext());
        strip.setBackgroundColor(0x99000000);
        strip.setTextColor(Color.WHITE);
        strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        strip.setGravity(Gravity.CENTER);
        // 8dp converted to pixels; a density of 2.0 gives 16px on every side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        strip.setPadding(pad, pad, pad, pad);
        strip.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onStripTouch(strip, event);
            }
        });
        return strip;
    }

    private boolean onStripTouch(TextView strip, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downTranslation = strip.getTranslationY();
                dragging = false;
                longPressed = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                // The drag starts only after the slop is exceeded and only if no long press has
                // fired, so moving after a long press leaves the strip in place.
                if (!dragging && !longPressed && Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    removeCallbacks(longPressRunnable);
                }
                if (dragging) {
                    // The strip is centred; keep it inside this view.
                    float limit = Math.max(0, (getHeight() - strip.getHeight()) / 2f);
                    // With this view 1000px high and the strip 200px high, limit is 400, and
                    // translation stays within -400..400 whatever dy is.
                    strip.setTranslationY(Math.max(-limit, Math.min(limit, downTranslation + dy)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                // A tap is reported only when the gesture neither dragged nor long-pressed.
                if (!dragging && !longPressed && snapListener != null) {
                    snapListener.onTextClick(strip);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pending long press and reports nothing.
                removeCallbacks(longPressRunnable);
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }
}
