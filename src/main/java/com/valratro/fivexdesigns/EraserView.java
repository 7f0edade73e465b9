/*
 * Keeps an editable ARGB copy of a picture, draws it into imageRect over a checked pattern, and
 * turns each touch into CLEAR strokes painted straight into that copy. layoutImage links view and
 * picture: the scale and rectangle it gets from fitCenter map touch points back into picture
 * pixels and divide the stroke width. Until setImageBitmap runs, onDraw draws nothing and touches
 * are refused. getBitmap returns the edited copy itself, so the caller sees every erase made so
 * far.
 */
package com.valratro.fivexdesigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valratro.gaudesigns.util.BitmapUtils;

/**
 * Shows a picture fitted to the view over a checked backdrop; rubbing with the finger clears the
 * picture's pixels along the path, so they become transparent.
 */
public class EraserView extends View {

    /**
     * The editable copy; null until setImageBitmap, which is why the layout, draw and touch
     * methods check it first.
     */
    private Bitmap bitmap;
    /**
     * Draws into bitmap, so erase strokes change its pixels rather than only the screen.
     */
    private Canvas bitmapCanvas;
    private final RectF imageRect = new RectF();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint();
    /**
     * Half the brush width in screen pixels (12 dp); onDraw also uses it as the side of a check
     * square.
     */
    private final float brushRadius;
    /**
     * Screen pixels per picture pixel; stays 1 until layoutImage runs with a real view size.
     */
    private float scale = 1f;
    /**
     * Previous touch point in picture pixels, the start of the next line segment.
     */
    private float lastX, lastY;

    public EraserView(Context context) {
        this(context, null);
    }

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushRadius = 12 * getResources().getDisplayMetrics().density;
        // CLEAR sets covered pixels to fully transparent instead of painting a colour over them.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        // Round caps make the tap's drawPoint a dot and hide the joints between move segments.
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        checkPaint.setColor(0xFFCCCCCC);
    }

    /**
     * Works on a mutable copy, so the caller's bitmap is left as it was.
     */
    public void setImageBitmap(Bitmap source) {
        // ARGB_8888 gives every pixel an alpha channel, so cleared pixels can be stored as
        // transparent.
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.setHasAlpha(true);
        bitmapCanvas = new Canvas(bitmap);
        // Returns early if the view has no size yet; onSizeChanged does the fit later.
        layoutImage();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: at density 2 brushRadius is 24; with the picture shown at half size (scale 0.5)
        // the stroke is 96 picture pixels, which draws 48 screen pixels wide.
        scale = BitmapUtils.getInstance().fitCenter(bitmap, getWidth(), getHeight(), imageRect);
        // The brush keeps its size on screen whatever the picture's size.
        erasePaint.setStrokeWidth(2 * brushRadius / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // A checked backdrop shows where the picture is already transparent.
        float cell = brushRadius;
        // The clip keeps the last row and column of squares, which can run past the edge, inside
        // the picture's rectangle.
        canvas.save();
        canvas.clipRect(imageRect);
        for (float y = imageRect.top; y < imageRect.bottom; y += cell) {
            // Odd rows start one cell further right, so squares alternate: with cell 24, row 0
            // starts at left, row 1 at left + 24, and squares step 48 apart.
            for (float x = imageRect.left + (((int) ((y - imageRect.top) / cell)) % 2) * cell; x < imageRect.right; x += 2 * cell) {
                canvas.drawRect(x, y, x + cell, y + cell, checkPaint);
            }
        }
        canvas.restore();
        // Drawn after the squares so they show only through pixels already cleared.
        canvas.drawBitmap(bitmap, null, imageRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // View to picture pixels: subtract the rectangle's origin, then divide by scale; a touch
        // at x 150 with left 50 and scale 0.5 lands on picture x 200.
        float x = (event.getX() - imageRect.left) / scale;
        float y = (event.getY() - imageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                bitmapCanvas.drawPoint(x, y, erasePaint);
                break;
            case MotionEvent.ACTION_MOVE:
                // Joining to the previous point leaves no gaps however far the finger moved
                // between events.
                bitmapCanvas.drawLine(lastX, lastY, x, y, erasePaint);
                lastX = x;
                lastY = y;
                break;
            default:
                // Up, cancel and other actions are consumed but change nothing, so no redraw is
                // asked for.
                return true;
        }
        invalidate();
        // Returning true on down is what keeps the move events coming to this view.
        return true;
    }
}
