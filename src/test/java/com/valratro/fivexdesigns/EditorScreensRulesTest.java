/*
 * Robolectric tests that run each secondary editor screen on its own, with native graphics, and
 * check what it hands back. The crop frame must stay inside the picture and keep its minimum size.
 * Erased strokes must become transparent pixels in the saved PNG. Keys typed on the Hindi grid
 * must reach the type chooser, which returns them with their category. Every cancel path must
 * finish with RESULT_CANCELED and no data. Static helpers write a two-colour PNG whose path goes
 * in the "image_uri" extra, start an activity and drain its looper, and synthesize a drag gesture.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The screens' own rules: crop bounds, erasing, the Hindi keys, cancelling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreensRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The ImageLoader is a process-wide singleton that outlives each test. Destroying it here,
        // only when it was initialised, lets the next test's activity initialise it again from
        // scratch.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** A w x h picture, left half `left`, right half `right`. */
    static File picture(Application app, String name, int w, int h, int left, int right) throws Exception {
        // Columns with x < w / 2 get the left colour. For w = 200, columns 0..99 are left and
        // 100..199 are right; for an odd width the middle column goes to the right half.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, x < w / 2 ? left : right);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the colours decode back exactly, and the tests compare pixels
            // with equality.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static <T extends Activity> T run(Class<T> c, Intent intent) {
        // setup() drives the activity through create, start, resume and visible; idling the main
        // looper then runs whatever those steps posted, such as layout passes, so views have real
        // sizes before the test reads them.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Presses at (x0,y0), moves to (x1,y1) in steps, releases. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Every event shares down time t, and event times rise by 1 ms. Move i = 10 lands exactly
        // on (x1, y1), so the release happens where the last move ended; the ten steps give
        // handlers intermediate positions rather than one jump.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static Intent with(Class<?> c, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
    }

    /**
     * The picture is 200 x 100, red on the left and blue on the right. s is the scale that fits it
     * into the view; for a 320 x 480 view, s = min(1.6, 4.8) = 1.6, and the picture shows as 320 x
     * 160.
     */
    @Test
    public void cropFrameStaysInsideThePictureAndKeepsItsMinimumSize() throws Exception {
        File pic = picture(app, "crop_src.png", 200, 100, Color.RED, Color.BLUE);
        CropActivity crop = run(CropActivity.class, with(CropActivity.class, "image_uri", pic.getPath()));
        View v = crop.findViewById(R.id.crop_view);
        float W = v.getWidth(), H = v.getHeight(), s = Math.min(W / 200, H / 100);
        assertTrue(W > 0 && H > 0);
        // Move the frame far past the bottom-right: it stops at the picture's edges.
        drag(v, W / 2, H / 2, W * 3, H * 3);
        // Pull its top-left corner past the opposite corner: it stops at the minimum size.
        float right = (W + 200 * s) / 2, bottom = (H + 100 * s) / 2;
        drag(v, right - 160 * s, bottom - 80 * s, W * 3, H * 3);
        crop.findViewById(R.id.btn_crop_done).performClick();
        ShadowActivity sa = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Bitmap out = BitmapFactory.decodeFile(sa.getResultIntent().getStringExtra("cropp_path"));
        // The minimum side is 48 dp in view pixels; dividing by s turns it into picture pixels. At
        // density 1 and s = 1.6, that is round(48 / 1.6) = 30 pixels.
        int side = Math.round(48 * app.getResources().getDisplayMetrics().density / s);
        assertEquals(side, out.getWidth());
        assertEquals(side, out.getHeight());
        // the bottom-right corner of the picture, all blue
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertEquals(Color.BLUE, out.getPixel(side - 1, side - 1));
    }

    @Test
    public void rubbedPixelsBecomeTransparentInTheSavedPng() throws Exception {
        File pic = picture(app, "erase_src.png", 100, 100, Color.RED, Color.RED);
        EraserActivity eraser = run(EraserActivity.class, with(EraserActivity.class, "image_uri", pic.getPath()));
        View v = eraser.findViewById(R.id.eraser_view);
        // The stroke runs along the horizontal middle from a quarter to three quarters of the
        // width. The centre pixel is therefore rubbed out, while a pixel near the top and one near
        // the left edge stay untouched.
        drag(v, v.getWidth() / 4f, v.getHeight() / 2f, v.getWidth() * 3 / 4f, v.getHeight() / 2f);
        eraser.findViewById(R.id.btn_erase_done).performClick();
        String path = shadowOf(eraser).getResultIntent().getStringExtra("erase_path");
        // The result must be a PNG because only a format with alpha can keep the erased pixels
        // transparent.
        assertTrue(path.endsWith(".png"));
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(0, Color.alpha(out.getPixel(50, 50)));
        assertEquals(Color.RED, out.getPixel(50, 5));
        assertEquals(Color.RED, out.getPixel(2, 50));
    }

    @Test
    public void hindiChoiceTypesOnTheKeyGridWithSpaceAndBackspace() {
        ShayariTypeDialogActivity type = run(ShayariTypeDialogActivity.class, new Intent(app, ShayariTypeDialogActivity.class));
        type.findViewById(R.id.btn_type_hindi).performClick();
        ShadowActivity.IntentForResult started = shadowOf(type).getNextStartedActivityForResult();
        assertEquals(HindiKeyboardActivity.class.getName(), started.intent.getComponent().getClassName());
        HindiKeyboardActivity keys = run(HindiKeyboardActivity.class, started.intent);
        GridView grid = (GridView) keys.findViewById(R.id.grid_hindi_keys);
        // The sequence checks the editing rules: space inserts a literal space, and backspace
        // removes only the last character (ख), so the text ends as क, a space, then ा.
        grid.performItemClick(null, 11, 0); // क
        keys.findViewById(R.id.btn_hindi_space).performClick();
        grid.performItemClick(null, 12, 0); // ख
        keys.findViewById(R.id.btn_hindi_backspace).performClick();
        grid.performItemClick(null, 47, 0); // ा
        keys.findViewById(R.id.btn_hindi_done).performClick();
        assertEquals("क ा", shadowOf(keys).getResultIntent().getStringExtra("edttext_path"));
        // The keyboard's result is fed back to the chooser. The keyboard returns the text under
        // "edttext_path", and the chooser re-sends it as "shayari_path" with its category, then
        // finishes.
        shadowOf(type).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(keys).getResultIntent());
        assertEquals("ShayariHindi", shadowOf(type).getResultIntent().getStringExtra("shayari_category"));
        assertEquals("क ा", shadowOf(type).getResultIntent().getStringExtra("shayari_path"));
        assertTrue(type.isFinishing());
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        // Each screen is cancelled by its own route: the cancel buttons for the text editor and
        // the crop screen, and the back key for the eraser and the keyboard. The crop screen and
        // the eraser share one 40 x 40 picture.
        EditTextDialogActivity edit = run(EditTextDialogActivity.class, with(EditTextDialogActivity.class, "edit_text", "kept"));
        edit.findViewById(R.id.btn_edit_cancel).performClick();
        File pic = picture(app, "cancel_src.png", 40, 40, Color.RED, Color.BLUE);
        CropActivity crop = run(CropActivity.class, with(CropActivity.class, "image_uri", pic.getPath()));
        crop.findViewById(R.id.btn_crop_cancel).performClick();
        EraserActivity eraser = run(EraserActivity.class, with(EraserActivity.class, "image_uri", pic.getPath()));
        eraser.onBackPressed();
        HindiKeyboardActivity keys = run(HindiKeyboardActivity.class, with(HindiKeyboardActivity.class, "edit_text", "क"));
        keys.onBackPressed();
        for (Activity a : new Activity[]{edit, crop, eraser, keys}) {
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
            assertNull(shadowOf(a).getResultIntent());
        }
        // A cancelled entry leaves the type chooser open with no result.
        ShayariTypeDialogActivity type = run(ShayariTypeDialogActivity.class, new Intent(app, ShayariTypeDialogActivity.class));
        type.findViewById(R.id.btn_type_english).performClick();
        // An English choice starts an entry screen for result. Returning RESULT_CANCELED with null
        // data must not finish the chooser or set any result.
        shadowOf(type).receiveResult(shadowOf(type).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(type.isFinishing());
        assertNull(shadowOf(type).getResultIntent());
    }
}
