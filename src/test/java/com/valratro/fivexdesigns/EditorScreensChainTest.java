/*
 * Drives the editor, MainActivity, through each screen it starts for a result: picker, crop,
 * eraser, text type chooser, edit text, text and share. Each screen is run from its recorded start
 * intent and its done control is clicked. Its result code and intent are then handed back to the
 * starter through receiveResult. setUp turns off the direct ad preference, grants storage, goes
 * offline and opens the editor on a 120 by 90 green picture. Waiting advances the main looper's
 * clock as well as sleeping.
 */
package com.valratro.fivexdesigns;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.valratro.fivexdesigns.EditorScreensRulesTest.drag;
import static com.valratro.fivexdesigns.EditorScreensRulesTest.picture;
import static com.valratro.fivexdesigns.EditorScreensRulesTest.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.gaudesigns.util.AdPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Chains from the editor through the real screens and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreensChainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Turns the direct ad preference off before the editor starts.
        AdPrefs.setPref(app, "direct_add", false);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File photo = picture(app, "photo.png", 120, 90, Color.GREEN, Color.GREEN);
        main = run(MainActivity.class, new Intent(app, MainActivity.class).putExtra("image_uri", photo.getPath()));
    }

    @After
    public void tearDown() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /**
     * idleFor moves the looper clock forward 20 ms each round, so delayed posts run as well as due
     * ones.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Up to 250 idle calls of about 100 ms each, so at most about 25 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) idle();
        assertTrue(done.getAsBoolean());
    }

    private void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Removes and returns the next start-for-result and checks its request code. A null screen
     * skips the class check, for intents such as the picker that name no component.
     */
    private static IntentForResult next(Activity from, Class<?> screen, int code) {
        IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        if (screen != null) assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        return r;
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void answer(Activity to, IntentForResult started, Activity screen) throws InterruptedException {
        // The screen must already be finishing. Its result code and intent are then delivered to
        // the starter for the recorded intent.
        assertTrue(screen.isFinishing());
        shadowOf(to).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Answers the picker the editor opened with the file. */
    private void pick(int code, File file) throws InterruptedException {
        IntentForResult picker = next(main, null, code);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picked file is returned as a file Uri with RESULT_OK.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private CropActivity cropAndDone(IntentForResult started, File expected) throws InterruptedException {
        // The crop screen must be handed the picked file's path.
        assertEquals(expected.getPath(), started.intent.getStringExtra("image_uri"));
        CropActivity crop = run(CropActivity.class, started.intent);
        click(crop, R.id.btn_crop_done);
        return crop;
    }

    private ViewGroup stickers() {
        return (ViewGroup) main.findViewById(R.id.lay_sticker_edit);
    }

    private View tile(int position) throws InterruptedException {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_background);
        // Scrolling first makes sure the holder at that position is bound. Otherwise
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private EditTextDialogActivity type(IntentForResult started, String text) throws InterruptedException {
        EditTextDialogActivity edit = run(EditTextDialogActivity.class, started.intent);
        ((EditText) edit.findViewById(R.id.edt_text)).setText(text);
        click(edit, R.id.btn_edit_ok);
        return edit;
    }

    @Test
    public void changePhotoCropsErasesAndAddsTheCutOutAsASticker() throws Exception {
        int before = stickers().getChildCount();
        File pic = picture(app, "pick.png", 160, 120, Color.RED, Color.BLUE);
        click(main, R.id.lay_change_photo);
        // The chain is picker, then crop, then eraser. Each result the editor receives starts the
        // next screen.
        pick(494, pic);
        IntentForResult cropStarted = next(main, CropActivity.class, 595);
        answer(main, cropStarted, cropAndDone(cropStarted, pic));
        IntentForResult eraseStarted = next(main, EraserActivity.class, 696);
        EraserActivity eraser = run(EraserActivity.class, eraseStarted.intent);
        View v = eraser.findViewById(R.id.eraser_view);
        // A horizontal drag through the middle of the eraser view.
        drag(v, 0, v.getHeight() / 2f, v.getWidth(), v.getHeight() / 2f);
        click(eraser, R.id.btn_erase_done);
        answer(main, eraseStarted, eraser);
        // The finished cut-out becomes one more view in the sticker layout.
        waitFor(() -> stickers().getChildCount() == before + 1);
    }

    @Test
    public void galleryBackgroundIsCroppedAppliedAndListedSecond() throws Exception {
        click(main, R.id.lay_change_background);
        View pickerTile = tile(0);
        assertEquals("drawable://2130837587", pickerTile.getTag());
        // Clicking the first tile opens the picker, answered here with code 292.
        pickerTile.performClick();
        idle();
        File pic = picture(app, "bg.png", 100, 100, Color.RED, Color.RED);
        pick(292, pic);
        IntentForResult cropStarted = next(main, CropActivity.class, 393);
        answer(main, cropStarted, cropAndDone(cropStarted, pic));
        ImageView bg = (ImageView) main.findViewById(R.id.img_bg);
        waitFor(() -> {
            Drawable d = bg.getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // Thresholds rather than an exact colour allow the applied background some change in
            // colour.
            return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
        });
        click(main, R.id.lay_change_background);
        // After it is applied, the background is stored as background.jpg in the files directory
        // and appears as the second tile.
        assertEquals("file:///" + new File(main.getFilesDir(), "background.jpg").getAbsolutePath(), tile(1).getTag());
    }

    @Test
    public void addTextGoesThroughTypeChooserAndTextScreenToASticker() throws Exception {
        int before = stickers().getChildCount();
        click(main, R.id.lay_add_text);
        IntentForResult typeStarted = next(main, ShayariTypeDialogActivity.class, 888);
        ShayariTypeDialogActivity chooser = run(ShayariTypeDialogActivity.class, typeStarted.intent);
        click(chooser, R.id.btn_type_english);
        IntentForResult editStarted = next(chooser, EditTextDialogActivity.class, 1);
        // The edit screen is answered to the chooser before the chooser is answered to the editor.
        // answer requires the chooser to be finishing, which only happens after it gets that
        // result.
        answer(chooser, editStarted, type(editStarted, "Hello"));
        answer(main, typeStarted, chooser);
        IntentForResult textStarted = next(main, TextActivity.class, 444);
        // The typed text and the chosen category reach the text screen as extras.
        assertEquals("Hello", textStarted.intent.getStringExtra("edttext_path"));
        assertEquals("ShayariEng", textStarted.intent.getStringExtra("shayari_category"));
        TextActivity text = run(TextActivity.class, textStarted.intent);
        click(text, R.id.btn_done);
        answer(main, textStarted, text);
        assertEquals(before + 1, stickers().getChildCount());
    }

    @Test
    public void snapTextShowsTheEditedTextAndEmptyHidesIt() throws Exception {
        View strip = main.findViewById(R.id.drag_snap_txt_view);
        String[] texts = {"Snap", ""};
        // The first answer is "Snap" and the second is the empty string.
        for (String t : texts) {
            click(main, R.id.lay_photo_snap_text);
            IntentForResult started = next(main, EditTextDialogActivity.class, 555);
            answer(main, started, type(started, t));
        }
        // the first answer showed "Snap"; the empty second one hid the strip
        assertEquals(View.INVISIBLE, strip.getVisibility());
        click(main, R.id.lay_photo_snap_text);
        IntentForResult started = next(main, EditTextDialogActivity.class, 555);
        // The empty answer hid the strip but the last text was kept, since reopening offers
        // "Snap".
        assertEquals("Snap", started.intent.getStringExtra("edit_text"));
        answer(main, started, type(started, "Again"));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Again", ((com.android.dragSnapTextView.DragSnapTextView) strip).getSnapText());
    }

    @Test
    public void shareScreenSendsThePictureHomeClosesEditorBackReturns() throws Exception {
        click(main, R.id.imagesave);
        // Saving writes the picture before the share screen starts, so the test polls for the
        // start.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult started = next(main, ShareActivity.class, 666);
        String path = started.intent.getStringExtra("image_uri");
        assertTrue(new File(path).isFile());
        ShareActivity share = run(ShareActivity.class, started.intent);
        click(share, R.id.btn_share);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(path, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Back from the share screen leaves the editor open. A second run of the same intent
        // closes it with home.
        share.onBackPressed();
        answer(main, started, share);
        assertFalse(main.isFinishing());
        share = run(ShareActivity.class, started.intent);
        click(share, R.id.btn_home);
        answer(main, started, share);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickedFileThatDoesNotExistShowsTheMessage() throws Exception {
        click(main, R.id.lay_change_photo);
        // No crop screen is started for a missing file. A message dialog is shown instead.
        pick(494, new File(app.getFilesDir(), "gone.png"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_picture_not_exist_in_memory_card), message.getText().toString());
    }
}
