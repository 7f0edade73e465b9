/*
 * Records each touch stroke as a list of stamp centres together with the brush bitmap chosen when
 * that stroke began. onDraw repaints every stamp of every stroke on each frame. onTouchEvent opens
 * a Stroke on ACTION_DOWN, and stampTo fills in stamps toward the finger on ACTION_MOVE and
 * ACTION_UP. current is dropped on ACTION_UP or ACTION_CANCEL. Because each Stroke keeps its own
 * brush, choosing a new brush does not change strokes already drawn; undo and clearBrush edit the
 * list and redraw.
 */
package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Paints with a picture brush: each finger stroke stamps the chosen brush along its path, spaced
 * by the brush's size. Strokes are kept so that undo removes the last one. While brushDisabled is
 * set (or no brush is chosen) touches pass to the views below.
 */
public class MagicBrushView extends View {

    /**
     * Public and true by default, so the view starts out passing touches through.
     */
    public boolean brushDisabled = true;

    private Bitmap brush;
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * The stroke being drawn; null between gestures.
     */
    private Stroke current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static class Stroke {
        /**
         * Kept per stroke so that setMagicBrushRes affects only later strokes.
         */
        final Bitmap brush;
        final ArrayList<float[]> stamps = new ArrayList<>();
        /**
         * The last stamp's centre, not the last touch point, so a leftover distance shorter than
         * one step carries over to the next move.
         */
        float lastX, lastY;

        Stroke(Bitmap brush) {
            this.brush = brush;
        }
    }

    public MagicBrushView(Context context) {
        super(context);
    }

    public MagicBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMagicBrushRes(Bitmap brush) {
        this.brush = brush;
    }

    /**
     * Removes the last stroke, if any.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clearBrush() {
        strokes.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to this
        // view.
        if (brushDisabled || brush == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(brush);
                strokes.add(current);
                stamp(current, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    stampTo(current, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    stampTo(current, x, y);
                }
                current = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Stamps from the stroke's last stamp to (x, y), one stamp every half brush width.
     */
    private void stampTo(Stroke stroke, float x, float y) {
        // For a 64x40 brush, step is 32. A move of 100px gives count 3 and stamps at 32, 64 and
        // 96; lastX ends at 96, and 4px carries over.
        float step = Math.max(1f, Math.max(stroke.brush.getWidth(), stroke.brush.getHeight()) / 2f);
        float dx = x - stroke.lastX;
        float dy = y - stroke.lastY;
        float distance = (float) Math.hypot(dx, dy);
        // A zero distance gives count 0, so the loop and its division never run.
        int count = (int) (distance / step);
        float startX = stroke.lastX;
        float startY = stroke.lastY;
        for (int i = 1; i <= count; i++) {
            stamp(stroke, startX + dx * i * step / distance, startY + dy * i * step / distance);
        }
    }

    private void stamp(Stroke stroke, float x, float y) {
        stroke.stamps.add(new float[]{x, y});
        stroke.lastX = x;
        stroke.lastY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            // Offsets that centre each bitmap on its stamp point.
            float halfW = stroke.brush.getWidth() / 2f;
            float halfH = stroke.brush.getHeight() / 2f;
            for (float[] p : stroke.stamps) {
                canvas.drawBitmap(stroke.brush, p[0] - halfW, p[1] - halfH, paint);
            }
        }
    }
}
