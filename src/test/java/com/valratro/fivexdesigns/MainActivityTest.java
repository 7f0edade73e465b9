/*
 * Robolectric tests that drive MainActivity, the editor, end to end. Each test writes a solid
 * PHOTO-coloured PNG to the cache and passes its path as "image_uri", then checks the canvas by
 * drawing frm_main into a fresh bitmap and reading pixels. open() must run first because it sets
 * the activity field that every view helper reads. idle() alternates real sleeps with fake-clock
 * steps so that background image loads can post their results back to the main thread. Tap and
 * gesture helpers wait after each action, and the tests cover the photo sticker, the panels and
 * dialogs, snap text, saving, rating and the back key.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.dragSnapTextView.DragSnapTextView;
import com.android.magicBrushView.MagicBrushView;
import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.gaudesigns.sticker.StickerView;
import com.valratro.gaudesigns.util.AdPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The editor driven through MainActivity, checking the canvas's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The colour the test photo is filled with. Pixel assertions compare against it exactly to
     * tell the photo apart from whatever is drawn over it.
     */
    private static final int PHOTO = 0xFF4E342E;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); view(), pixel(), the tile helpers and the tests all read it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    private MainActivity open(boolean online) throws Exception {
        // A null active network makes the device look offline. This is set before the activity is
        // built, so every connectivity check the activity makes sees no network.
        if (!online) shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            AdPrefs.createColorBitmap(PHOTO).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, MainActivity.class).putExtra("image_uri", photo.getAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs five 20 ms rounds so that the photo, loaded off the main thread, is placed before
        // the test inspects the frame.
        idle(100);
        return activity;
    }

    /** Runs the main looper for ms of fake time while background loads finish. */
    private static void idle(int ms) throws InterruptedException {
        // Runs ms / 20 rounds; idle(800) gives 40 rounds, and anything under 20 gives none. The
        // sleep gives worker threads real time to finish, and idleFor then advances the looper's
        // fake clock and runs the tasks that came due.
        for (int i = 0; i < ms / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        idle(100);
    }

    /** The laid-out tile at the position, scrolled into view. */
    private View tile(int listId, int position) throws Exception {
        RecyclerView list = (RecyclerView) view(listId);
        // Scrolling and then idling lets the RecyclerView lay out and bind the holder. Without
        // that, findViewHolderForAdapterPosition returns null for an off-screen position and the
        // following itemView access fails.
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> tiles(int listId) throws Exception {
        List<String> tags = new ArrayList<>();
        // Collects each tile's tag in adapter order, scrolling every position into view in turn,
        // so tests can compare the list's image URIs.
        for (int i = 0; i < ((RecyclerView) view(listId)).getAdapter().getItemCount(); i++) {
            tags.add((String) tile(listId, i).getTag());
        }
        return tags;
    }

    private void tapTile(int listId, int position) throws Exception {
        tile(listId, position).performClick();
        // Waits 800 ms so the tapped item's image can load in the background and be applied before
        // the pixels are read.
        idle(800);
    }

    private int pixel(int x, int y) {
        View frame = view(R.id.frm_main);
        // A fresh snapshot is drawn on every call, so coordinates are local to frm_main and always
        // reflect the current state.
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /** A finger on the canvas frame: down at the first point, moves through the rest, up at the last. */
    private void drag(View target, float... xy) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Points come in x, y pairs: pairs after the first become moves, and the last pair is also
        // where the finger lifts. With one pair the gesture is a tap, a down and an up at the same
        // spot. The final idle runs any clicks or redraws the touch posted.
        for (int i = 2; i < xy.length; i += 2) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + n, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StickerView sticker(int index) {
        // Index 0 is the photo, added when the screen opens; stickers added later follow in order.
        return (StickerView) ((ViewGroup) view(R.id.lay_sticker_edit)).getChildAt(index);
    }

    @Test
    public void photoBecomesTheSelectedFirstSticker() throws Exception {
        open(false);
        ViewGroup stickers = (ViewGroup) view(R.id.lay_sticker_edit);
        assertEquals(1, stickers.getChildCount());
        assertTrue(sticker(0).isInEdit());
        View frame = view(R.id.frm_main);
        // The photo fills the frame's centre but not its corner, where the white background shows.
        assertEquals(PHOTO, pixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(Color.WHITE, pixel(2, 2));
    }

    @Test
    public void withoutPhotoTheScreenCloses() {
        // With no "image_uri" extra, the activity is already finishing by the end of setup.
        MainActivity bare = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void backgroundTileAppliesItsPictureAfterPickerAndAssetAndMetaData() throws Exception {
        // The meta_data entry is expected after the built-in tiles: the drawable tile first, then
        // the three background assets, then the extra asset. Tapping position 1 applies the first
        // asset, whose colour the corner pixel must then show.
        AdPrefs.setPref(app, "meta_data", "{\"background\":[\"assets://Stickers/sticker_1.png\"]}");
        open(true);
        click(R.id.lay_change_background);
        assertEquals(View.VISIBLE, view(R.id.layout_background).getVisibility());
        assertEquals(Arrays.asList("drawable://2130837587", "assets://Backgrounds/background_1.png",
                "assets://Backgrounds/background_2.png", "assets://Backgrounds/background_3.png",
                "assets://Stickers/sticker_1.png"), tiles(R.id.list_background));
        tapTile(R.id.list_background, 1);
        assertEquals(0xFF1565C0, pixel(2, 2));
    }

    @Test
    public void listsAreBuiltOnce() throws Exception {
        open(true);
        click(R.id.lay_main_sticker);
        List<String> first = tiles(R.id.list_sticker);
        click(R.id.img_close_sticker);
        // The meta_data changes only after the sticker list has been shown once. Reopening the
        // panel must give the same three tiles, which proves the list is not rebuilt.
        AdPrefs.setPref(app, "meta_data", "{\"stickers\":[\"assets://Borders/border_1.png\"]}");
        click(R.id.lay_main_sticker);
        assertEquals(3, first.size());
        assertEquals(first, tiles(R.id.list_sticker));
    }

    @Test
    public void colourPickerOkPaintsSolidBackground() throws Exception {
        open(false);
        click(R.id.lay_bg_color);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's swatches carry their colour as an Integer tag, so a swatch is found by its
        // colour value. The choice applies only when the positive button is pressed.
        View swatch = dialog.getWindow().getDecorView().findViewWithTag(0xFF00FF00);
        swatch.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(40);
        assertFalse(dialog.isShowing());
        assertEquals(0xFF00FF00, pixel(2, 2));
    }

    @Test
    public void magicBrushPaintsStrokesThatUndoLastFirstAndClear() throws Exception {
        open(false);
        View frame = view(R.id.frm_main);
        MagicBrushView brush = (MagicBrushView) view(R.id.magic_brush_view);
        click(R.id.lay_main_magic_brush);
        assertEquals(20, tiles(R.id.list_brush).size());
        // Brush tile 8 is expected to paint brushA. The test then checks the undo order: undo
        // removes the later stroke at y = 340 first, delete clears the rest, and after the panel
        // closes the brush is disabled, so a further drag leaves the frame white.
        tapTile(R.id.list_brush, 8);
        assertFalse(brush.brushDisabled);
        int brushA = 0xFFD81515;
        drag(frame, 40, 20, 100, 20, 150, 20);
        drag(frame, 40, 340, 150, 340);
        assertEquals(brushA, pixel(100, 20));
        assertEquals(brushA, pixel(40, 340));
        click(R.id.img_brush_undo);
        assertEquals(brushA, pixel(100, 20));
        assertEquals(Color.WHITE, pixel(40, 340));
        click(R.id.img_brush_delete);
        assertEquals(Color.WHITE, pixel(100, 20));
        click(R.id.img_close_brush);
        assertTrue(brush.brushDisabled);
        assertEquals(View.GONE, view(R.id.layout_brush).getVisibility());
        drag(frame, 40, 20, 150, 20);
        assertEquals(Color.WHITE, pixel(100, 20));
    }

    @Test
    public void stickerIsAddedMovedTurnedScaledAndDeleted() throws Exception {
        open(false);
        View frame = view(R.id.frm_main);
        click(R.id.lay_main_sticker);
        tapTile(R.id.list_sticker, 0);
        assertEquals(2, ((ViewGroup) view(R.id.lay_sticker_edit)).getChildCount());
        StickerView photo = sticker(0), added = sticker(1);
        assertTrue(added.isInEdit());
        assertFalse(photo.isInEdit());
        // From how they are used here, corners 0 and 4 give the left and right x values, and
        // corners 1 and 5 the top and bottom y values. Their average is the centre, and half is
        // half the side. The pink sample point sits 0.6 half above the centre, inside the sticker.
        float[] c = added.getCorners();
        float cx = (c[0] + c[4]) / 2, cy = (c[1] + c[5]) / 2, half = (c[4] - c[0]) / 2;
        int pink = 0xFFEC407A;
        assertEquals(pink, pixel((int) cx, (int) (cy - half * 0.6f)));
        // The corner handle: a quarter turn, then down to a quarter of the size.
        drag(frame, cx + half, cy + half, cx - half, cy + half, cx - half / 4, cy + half / 4);
        c = added.getCorners();
        assertEquals(cx + half / 4, c[0], 1.5f);
        assertEquals(cy - half / 4, c[1], 1.5f);
        assertEquals(PHOTO, pixel((int) cx, (int) (cy - half * 0.6f)));
        assertEquals(pink, pixel((int) cx, (int) cy));
        // Dragged up by its body.
        drag(frame, cx, cy, cx, cy - 30, cx, cy - 60);
        assertEquals(pink, pixel((int) cx, (int) cy - 60));
        assertEquals(PHOTO, pixel((int) cx, (int) cy));
        // A tap beside the small sticker passes through to the photo below, which gets selected.
        drag(frame, cx - half * 0.7f, cy + half * 0.7f);
        assertTrue(photo.isInEdit());
        assertFalse(added.isInEdit());
        drag(frame, cx, cy - 60);
        assertTrue(added.isInEdit());
        c = added.getCorners();
        // A tap on corner 0 of the selected sticker removes it, leaving only the photo.
        drag(frame, c[0], c[1]);
        assertEquals(1, ((ViewGroup) view(R.id.lay_sticker_edit)).getChildCount());
        assertEquals(PHOTO, pixel((int) cx, (int) cy - 60));
    }

    @Test
    public void borderIsLaidOverThePicture() throws Exception {
        open(false);
        click(R.id.lay_main_border);
        assertEquals(Arrays.asList("assets://Borders/border_1.png", "assets://Borders/border_2.png"), tiles(R.id.list_border));
        tapTile(R.id.list_border, 0);
        View frame = view(R.id.frm_main);
        // The border asset is drawn over the whole frame. Its colour shows at the corner, while
        // the centre still shows the photo.
        assertEquals(0xFFC62828, pixel(2, 2));
        assertEquals(PHOTO, pixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    @Test
    public void snapTextIsDraggedReopenedAndDeletedOnLongPress() throws Exception {
        open(false);
        click(R.id.lay_photo_snap_text);
        ShadowActivity shadow = shadowOf(activity);
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditTextDialogActivity.class.getName(), editor.getComponent().getClassName());
        // Simulates the text editor returning "Hello" under "edttext_path". The snap view then
        // holds one TextView strip.
        shadow.receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().putExtra("edttext_path", "Hello"));
        idle(100);
        DragSnapTextView snap = (DragSnapTextView) view(R.id.drag_snap_txt_view);
        assertEquals(View.VISIBLE, snap.getVisibility());
        TextView strip = (TextView) snap.getChildAt(0);
        assertEquals("Hello", strip.getText().toString());
        // top is a row 2 px inside the strip's drawn top, counting its current translation, so it
        // samples the strip rather than the photo.
        int top = (int) (strip.getTop() + strip.getTranslationY()) + 2;
        assertNotEquals(PHOTO, pixel(snap.getWidth() / 2, top));
        // The finger moves from y = 10 to y = 110, so the strip is expected to translate by
        // exactly that 100 px. Once it has moved, the old row shows the photo again.
        drag(strip, 10, 10, 10, 40, 10, 110);
        idle(40);
        assertEquals(100f, strip.getTranslationY(), 0.5f);
        assertEquals(PHOTO, pixel(snap.getWidth() / 2, top));
        // A plain tap reopens the text editor, passing the current text under "edit_text".
        drag(strip, 10, 10);
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Hello", again.getStringExtra("edit_text"));
        long t = SystemClock.uptimeMillis();
        // A press held for 800 ms of looper time counts as a long press and raises a confirm
        // dialog. Accepting it removes the strip and hides the snap view.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(800);
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, 10, 0));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(40);
        assertEquals(View.INVISIBLE, snap.getVisibility());
        assertEquals(0, snap.getChildCount());
    }

    @Test
    public void saveCapturesTheFrameAndOpensShare() throws Exception {
        open(false);
        List<Thread> drawnOn = java.util.Collections.synchronizedList(new ArrayList<>());
        ((ViewGroup) view(R.id.frm_main)).addView(new View(app) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
            }
        }, 4, 4);
        idle(40);
        drawnOn.clear();
        click(R.id.imagesave);
        ShadowActivity.IntentForResult share = null;
        // Saving finishes asynchronously, so this polls for up to 100 rounds of 20 ms each until
        // the share screen has been started.
        for (int i = 0; i < 100 && share == null; i++) {
            idle(20);
            share = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(666, share.requestCode);
        Bitmap saved = BitmapFactory.decodeFile(share.intent.getStringExtra("image_uri"));
        View frame = view(R.id.frm_main);
        assertEquals(frame.getWidth(), saved.getWidth());
        // The corner and the centre are compared on the red channel within 4, while the saved
        // image must be as wide as the frame.
        assertEquals(0xFF, Color.red(saved.getPixel(2, 2)), 4);
        assertEquals(Color.red(PHOTO), Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 4);
        // The frame is drawn for the capture on the main thread, not beside its layout and drawing.
        assertEquals(java.util.Collections.singleton(Looper.getMainLooper().getThread()), new java.util.HashSet<>(drawnOn));
        // Returning RESULT_OK from the share screen finishes the editor.
        shadowOf(activity).receiveResult(share.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensStoreOnlineAndShowsMessageOffline() throws Exception {
        open(true);
        click(R.id.imagerate);
        // The store intent is read from the application's started activities, not from the
        // activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.imagerate);
        // Offline, nothing is started; instead a dialog shows the connection message.
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals(app.getString(R.string.msg_connection_not_available),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backClosesTheOpenPanelThenLeavesCancelled() throws Exception {
        open(false);
        click(R.id.lay_main_border);
        // The first back press only closes the open panel. The second finishes the screen with
        // RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layout_border).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
