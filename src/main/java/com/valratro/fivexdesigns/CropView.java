/*
 * Keeps two rectangles in view coordinates: imageRect, where fitCenter places the picture, and
 * cropRect, the frame. layoutImage recomputes both, and resets the frame, whenever the bitmap or
 * the view size changes. On ACTION_DOWN hitTest picks a mode; on ACTION_MOVE the frame is either
 * offset or has one corner dragged, and clamps keep cropRect inside imageRect. getCropRect maps
 * the frame back to bitmap pixels by dividing by scale, and getCroppedBitmap cuts out that region.
 */
package com.valratro.fivexdesigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valratro.gaudesigns.util.BitmapUtils;

/**
 * Shows a picture fitted to the view with a crop frame over it. Dragging inside the frame moves
 * it; dragging a corner resizes it. The frame never leaves the picture and never gets smaller
 * than minSize (or the picture, when that is smaller).
 */
public class CropView extends View {

    /**
     * Modes 0 to 3 are the corner indexes returned by hitTest; MOVE (4) lies past them and NONE is
     * -1.
     */
    private static final int NONE = -1, MOVE = 4;

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Touch reach around a corner in pixels (24dp); the drawn handle circles are a third of this.
     */
    private final float handleSize;
    private final float minSize;
    /**
     * View pixels per bitmap pixel, as returned by fitCenter.
     */
    private float scale = 1f;
    private int mode = NONE;
    /**
     * The previous touch point, used to turn moves into deltas.
     */
    private float lastX, lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleSize = 24 * density;
        minSize = 48 * density;
        shadePaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the picture in the view and starts the frame at its middle 80%.
     */
    private void layoutImage() {
        // setImageBitmap may run before layout, when the size is still zero; onSizeChanged then
        // does the layout.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = BitmapUtils.getInstance().fitCenter(bitmap, getWidth(), getHeight(), imageRect);
        cropRect.set(imageRect);
        // Insets each side by 10%: a 500x300 imageRect gives a 400x240 frame.
        cropRect.inset(imageRect.width() * 0.1f, imageRect.height() * 0.1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Top and bottom bands span the full width; the left and right bands span only the frame's
        // height, so the four bands never overlap.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
        float r = handleSize / 3;
        canvas.drawCircle(cropRect.left, cropRect.top, r, framePaint);
        canvas.drawCircle(cropRect.right, cropRect.top, r, framePaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, r, framePaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, r, framePaint);
    }

    /**
     * The corner under the point (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left), MOVE
     * inside the frame, NONE elsewhere.
     */
    private int hitTest(float x, float y) {
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // Corners are tested in order before the inside test, so near a corner the frame
            // resizes, and when a small frame's handles overlap the lower index wins.
            if (Math.abs(x - corners[i][0]) <= handleSize && Math.abs(y - corners[i][1]) <= handleSize) {
                return i;
            }
        }
        return cropRect.contains(x, y) ? MOVE : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = hitTest(x, y);
                lastX = x;
                lastY = y;
                // A touch outside the frame is not consumed, and the rest of that gesture goes
                // elsewhere.
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (mode != NONE) {
                    moveCorner(mode, x, y);
                }
                // Updated even when a clamp cut the move, so the frame does not catch up later
                // while the finger is still past the edge.
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
        }
        return false;
    }

    private void moveFrame(float dx, float dy) {
        // The allowed range is from the gap to the left edge up to the gap to the right edge; with
        // the frame 20px right of imageRect.left, dx cannot go below -20.
        dx = clamp(dx, imageRect.left - cropRect.left, imageRect.right - cropRect.right);
        dy = clamp(dy, imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom);
        cropRect.offset(dx, dy);
    }

    private void moveCorner(int corner, float x, float y) {
        // The minimum is minSize unless the picture is drawn smaller than that.
        float minW = Math.min(minSize, imageRect.width()), minH = Math.min(minSize, imageRect.height());
        if (corner == 0 || corner == 3) {
            // The left edge stays within imageRect.left..right-minW; with right at 300 and minW at
            // 96, left can reach at most 204.
            cropRect.left = clamp(x, imageRect.left, cropRect.right - minW);
        } else {
            cropRect.right = clamp(x, cropRect.left + minW, imageRect.right);
        }
        if (corner == 0 || corner == 1) {
            cropRect.top = clamp(y, imageRect.top, cropRect.bottom - minH);
        } else {
            cropRect.bottom = clamp(y, cropRect.top + minH, imageRect.bottom);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The frame in the picture's pixels, always inside the picture and at least one pixel wide.
     */
    public Rect getCropRect() {
        if (bitmap == null) {
            return new Rect();
        }
        // With imageRect.left at 40 and scale at 0.5, a frame left of 140 maps to bitmap x 200.
        int left = Math.round((cropRect.left - imageRect.left) / scale);
        int top = Math.round((cropRect.top - imageRect.top) / scale);
        int right = Math.round((cropRect.right - imageRect.left) / scale);
        int bottom = Math.round((cropRect.bottom - imageRect.top) / scale);
        // These clamps keep the region inside the bitmap and at least 1x1, so createBitmap gets
        // valid bounds even after rounding.
        left = Math.max(0, Math.min(left, bitmap.getWidth() - 1));
        top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        right = Math.max(left + 1, Math.min(right, bitmap.getWidth()));
        bottom = Math.max(top + 1, Math.min(bottom, bitmap.getHeight()));
        return new Rect(left, top, right, bottom);
    }

    /**
     * The part of the picture inside the frame; null before a picture is set.
     */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Rect r = getCropRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }
}
