/*
 * Places a bitmap with a Matrix that maps picture pixels to view pixels. Dragging post-translates
 * it, and the scale-rotate handle post-scales and post-rotates it about the mapped centre.
 * getCorners maps the four picture corners through it for the frame, the handles and the hit
 * tests. A gesture picks a mode on down, applies it on move and acts on up, so deletion fires only
 * when the finger both lands on and lifts from the delete handle. inEdit changes only through
 * setInEdit; the view reports onEdit and leaves that switch to the listener.
 */
package com.valratro.gaudesigns.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture on the canvas. It is dragged by its body; in edit mode it shows a frame with two
 * handles: the bottom-right one scales and rotates it about its centre, the top-left one deletes
 * it. A touch on a sticker that is not in edit reports onEdit. Touches outside the picture pass to
 * the views below.
 */
public class StickerView extends View {

    /**
     * onDelete names no view, unlike onEdit, so a listener must know which sticker it serves.
     */
    public interface OperationListener {
        void onDelete();

        void onEdit(StickerView stickerView);
    }

    /**
     * Touch modes, chosen on ACTION_DOWN and kept until up or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE_ROTATE = 2;
    private static final int MODE_DELETE = 3;
    /** The picture first fills this share of the view, keeping its shape. */
    private static final float FIRST_FIT = 0.8f;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /**
     * Whether the first fit is done; setBitmap clears it, so a new picture is refitted while later
     * size changes keep the user's placement.
     */
    private boolean placed;
    private boolean inEdit;
    private OperationListener operationListener;

    private int mode = MODE_NONE;
    private float lastX, lastY;
    /**
     * Radius of the drawn handles; the touch target is 1.5 times larger.
     */
    private final float handleRadius;
    /**
     * Smallest length of the top edge that a scale step may leave.
     */
    private final float minSize;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        minSize = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        // Does nothing while the view has no size; onSizeChanged retries.
        placeBitmap();
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        operationListener = listener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public boolean isInEdit() {
        return inEdit;
    }

    /**
     * The picture's corners on the view: left-top, right-top, right-bottom, left-bottom.
     */
    public float[] getCorners() {
        // Without a bitmap all eight values start at the origin, so every corner is the matrix's
        // image of (0, 0).
        float w = bitmap == null ? 0 : bitmap.getWidth();
        float h = bitmap == null ? 0 : bitmap.getHeight();
        float[] pts = {0, 0, w, 0, w, h, 0, h};
        // onDraw and the handles rely on this order: values 0 and 1 are the top-left (delete), 4
        // and 5 the bottom-right (scale-rotate).
        matrix.mapPoints(pts);
        return pts;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits only the first time; once placed is true a resize leaves the matrix alone.
        placeBitmap();
    }

    /**
     * Centres the picture, fitted into FIRST_FIT of the view, once the view has a size.
     */
    private void placeBitmap() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000 x 500 view and a 400 x 400 picture give min(2.5, 1.25) = 1.25, times 0.8
        // = 1.0, so the picture stays 400 x 400 and is offset to (300, 50).
        float scale = FIRST_FIT * Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        // Translating after scaling works in view pixels, so the offsets use the scaled size.
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (inEdit) {
            float[] c = getCorners();
            Path frame = new Path();
            frame.moveTo(c[0], c[1]);
            frame.lineTo(c[2], c[3]);
            frame.lineTo(c[4], c[5]);
            frame.lineTo(c[6], c[7]);
            frame.close();
            canvas.drawPath(frame, framePaint);
            handlePaint.setColor(0xFFE53935);
            // The delete handle sits on the top-left corner, the scale-rotate handle on the
            // bottom-right.
            canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
            handlePaint.setColor(0xFF1E88E5);
            canvas.drawCircle(c[4], c[5], handleRadius, handlePaint);
        }
    }

    private boolean onHandle(float x, float y, float hx, float hy) {
        // Hit area: within 1.5 handle radii of the corner, 18 dp for the 12 dp handle.
        return Math.hypot(x - hx, y - hy) <= handleRadius * 1.5f;
    }

    private boolean insideBitmap(float x, float y) {
        // Testing in picture pixels through the inverse works for rotated stickers too; a matrix
        // that cannot be inverted counts as a miss.
        Matrix inverse = new Matrix();
        if (bitmap == null || !matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = getCorners();
                // Handles only count in edit mode and are tested before the body, so a handle over
                // the picture wins, and delete before scale-rotate.
                if (inEdit && onHandle(x, y, c[0], c[1])) {
                    mode = MODE_DELETE;
                } else if (inEdit && onHandle(x, y, c[4], c[5])) {
                    mode = MODE_SCALE_ROTATE;
                } else if (insideBitmap(x, y)) {
                    mode = MODE_DRAG;
                    // The first touch on a sticker not in edit reports onEdit and still starts a
                    // drag in the same gesture.
                    if (!inEdit && operationListener != null) {
                        operationListener.onEdit(this);
                    }
                } else {
                    mode = MODE_NONE;
                    // Returning false on down leaves the whole gesture to the views below.
                    return false;
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // In delete mode moves change nothing; where the finger lifts decides.
                if (mode == MODE_DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_SCALE_ROTATE) {
                    scaleAndRotate(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_DELETE) {
                    float[] corners = getCorners();
                    // Corners are read again, but nothing moves the matrix in delete mode, so they
                    // match those at down.
                    if (onHandle(x, y, corners[0], corners[1]) && operationListener != null) {
                        operationListener.onDelete();
                    }
                }
                mode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
        }
        // Other actions, such as a second pointer, are consumed only while a gesture is under way.
        return mode != MODE_NONE;
    }

    /**
     * Turns and scales about the centre so that the handle follows the finger from (lastX, lastY)
     * to (x, y); the picture is kept at least minSize wide.
     */
    private void scaleAndRotate(float x, float y) {
        // The centre is mapped again on each call, since every earlier move shifts it.
        float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(centre);
        float before = (float) Math.hypot(lastX - centre[0], lastY - centre[1]);
        float after = (float) Math.hypot(x - centre[0], y - centre[1]);
        // A finger exactly on the centre gives no ratio or angle, so the step is skipped.
        if (before > 0 && after > 0) {
            float[] c = getCorners();
            float width = (float) Math.hypot(c[2] - c[0], c[3] - c[1]);
            float scale = after / before;
            // Width is the top edge's length. Example: width 100, before 50, after 25 give scale
            // 0.5 and width 50, kept at density 2 where minSize is 48; a smaller result skips the
            // scale but still rotates.
            if (width * scale >= minSize) {
                matrix.postScale(scale, scale, centre[0], centre[1]);
            }
            // The angle swept around the centre; crossing the negative x axis can give a jump near
            // 360 degrees, which turns the picture to the same place as the small angle.
            double turn = Math.atan2(y - centre[1], x - centre[0]) - Math.atan2(lastY - centre[1], lastX - centre[0]);
            matrix.postRotate((float) Math.toDegrees(turn), centre[0], centre[1]);
        }
    }
}
