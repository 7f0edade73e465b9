/*
 * Robolectric tests of TextActivity. The screen shows text from the "edttext_path" extra, and its
 * "shayari_category" extra picks the Hindi or English layout and font list. The user can change
 * font, colour, texture, style and size; Done writes the text layout as Text_1.png in the files
 * dir and returns that path under "text_path". open() sets storage permission and connectivity
 * before the activity is built, and the helpers click, look up tiles and measure the PNG by exact
 * colour counts, inked pixels or a monospace width probe. The tests also check that without
 * permission each action only asks for it, and that rating depends on the network.
 */
package com.valratro.fivexdesigns;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.gaudesigns.util.AdPrefs;
import com.valratro.gaudesigns.util.Constants;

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
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextActivityTest {
    /**
     * The text colour expected when no colour or texture has been chosen. Counting it shows
     * whether a later choice replaced it.
     */
    private static final int TEXT_COLOR = 0xFFFFA86F;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    private TextActivity open(String text, String category, boolean granted, boolean online) {
        // Permissions are granted only when asked, so the permission test can pass false and see
        // every action refused.
        if (granted) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        if (!online) shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, TextActivity.class);
        // A null argument leaves the extra out entirely, so tests can check how the screen behaves
        // when the extra is absent.
        if (text != null) intent.putExtra("edttext_path", text);
        if (category != null) intent.putExtra("shayari_category", category);
        TextActivity activity = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private TextActivity open() {
        // The default setup: English text, storage granted and no network.
        return open("Hello", "ShayariEng", true, false);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper, without advancing the fake clock;
        // the texture test adds real sleeps for its background load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static TextView text(Activity a) {
        return (TextView) a.findViewById(R.id.textView);
    }

    private static RecyclerView list(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    private static View tile(Activity a, int listId, int position) {
        // There is no scrolling here, so only positions already laid out can be used; otherwise
        // the holder lookup returns null.
        return list(a, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps Done and reads back the PNG it returned as text_path. */
    private Bitmap done(TextActivity a) throws Exception {
        click(a, R.id.btn_done);
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("text_path");
        // The output file name is fixed, so each run is expected to write exactly Text_1.png.
        assertEquals(new File(a.getFilesDir(), "Text_1.png").getAbsolutePath(), path);
        assertTrue(a.isFinishing());
        byte[] png = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int count(Bitmap b, int color) {
        // Counts exact ARGB matches only. Anti-aliased edge pixels blend with the background and
        // don't count, which is why tests use thresholds such as more than 20.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    private static int ink(Bitmap b) {
        // Counts pixels whose alpha is above half, a colour-independent measure of how much is
        // drawn; bold text should score higher.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 128) n++;
        return n;
    }

    private static boolean monospace(TextView t) {
        // In a monospace font four narrow and four wide letters measure the same; a proportional
        // font makes "MMMM" wider.
        return t.getPaint().measureText("iiii") == t.getPaint().measureText("MMMM");
    }

    private static View findByTag(View v, Object tag) {
        // Searches depth first and returns the first match. equals() lets an autoboxed int colour
        // match an Integer tag by value.
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByTag(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        return null;
    }

    private static String dialogMessage() {
        // Reads the message text view of the most recently shown dialog, so it must be called
        // right after the action that shows it.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void hindiTextIsPreviewedAndDoneWritesItAsPng() throws Exception {
        TextActivity a = open("नमस्ते", "ShayariHindi", true, false);
        assertEquals("नमस्ते", text(a).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_main_add_hindi_text).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_main_add_text).getVisibility());
        // Hindi text gets the Hindi entry button, the English one is hidden, and the font list
        // holds a single entry.
        assertEquals(1, list(a, R.id.list_font_face).getAdapter().getItemCount());

        Bitmap png = done(a);
        assertTrue(count(png, TEXT_COLOR) > 20);
        // The written PNG must carry the default text colour and keep a transparent corner, so the
        // text can be laid over a picture.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
    }

    @Test
    public void editorResultReplacesTextAndSetsEnglishFonts() {
        TextActivity a = open("Hello", null, true, false);
        click(a, R.id.lay_main_add_text);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditTextDialogActivity.class.getName(), started.getComponent().getClassName());
        // The current text is passed to the editor under "edit_text", and the result under
        // "edttext_path" replaces it. The font list then holds two English fonts, with the
        // monospace one first.
        assertEquals("Hello", started.getStringExtra("edit_text"));

        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("edttext_path", "World"));
        assertEquals("World", text(a).getText().toString());
        click(a, R.id.lay_main_font_face);
        assertEquals(2, list(a, R.id.list_font_face).getAdapter().getItemCount());
        assertEquals("DejaVuSansMono.ttf", tile(a, R.id.list_font_face, 0).getTag());
    }

    @Test
    public void hindiKeyboardResultSwitchesFontsButEmptyTextChangesNothing() {
        TextActivity a = open("Hello", "ShayariHindi", true, false);
        click(a, R.id.lay_main_add_hindi_text);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HindiKeyboardActivity.class.getName(), started.getComponent().getClassName());

        // An empty result leaves the text as it was. A non-empty Hindi result replaces it and
        // makes the Devanagari font the first tile.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("edttext_path", ""));
        assertEquals("Hello", text(a).getText().toString());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("edttext_path", "कमल"));
        assertEquals("कमल", text(a).getText().toString());
        click(a, R.id.lay_main_font_face);
        assertEquals("Lohit-Devanagari.ttf", tile(a, R.id.list_font_face, 0).getTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_main_add_hindi_text).getVisibility());
    }

    @Test
    public void fontTileIsDrawnInItsFontAndTapSetsTypeface() {
        TextActivity a = open();
        assertFalse(monospace(text(a)));
        click(a, R.id.lay_main_font_face);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_fontface).getVisibility());
        // Each font tile shows the font's name drawn in that font. Tapping it sets the typeface on
        // the text, and the close button hides the panel.
        TextView monoTile = (TextView) tile(a, R.id.list_font_face, 0);
        assertEquals("DejaVuSansMono", monoTile.getText().toString());
        assertTrue(monospace(monoTile));

        monoTile.performClick();
        assertTrue(monospace(text(a)));
        click(a, R.id.img_close_fontface);
        assertEquals(View.GONE, a.findViewById(R.id.layout_fontface).getVisibility());
    }

    @Test
    public void pickerOkPaintsTextInChosenColour() throws Exception {
        TextActivity a = open();
        click(a, R.id.lay_main_font_color);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The red swatch is found by its tag. After OK the PNG must contain red pixels and none of
        // the default colour.
        findByTag(picker.getWindow().getDecorView(), Color.RED).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Bitmap png = done(a);
        assertTrue(count(png, Color.RED) > 20);
        assertEquals(0, count(png, TEXT_COLOR));
    }

    @Test
    public void textureTapFillsTextWithTexture() throws Exception {
        TextActivity a = open();
        a.findViewById(R.id.lay_main_font_face).performClick();
        click(a, R.id.lay_main_font_texture);
        // Opening the texture panel hides the font panel if it was open.
        assertEquals(View.GONE, a.findViewById(R.id.layout_fontface).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_texture).getVisibility());

        tile(a, R.id.list_texture, 0).performClick();
        // The texture loads in the background, so this polls for up to 250 rounds of 20 ms, 5 s in
        // all, until the text paint holds a BitmapShader. The PNG must then show the two colours
        // the test expects from the first texture.
        for (int i = 0; i < 250 && !(text(a).getPaint().getShader() instanceof BitmapShader); i++) {
            Thread.sleep(20);
            idle();
        }
        Bitmap png = done(a);
        assertTrue(count(png, 0xFF1565C0) > 0);
        assertTrue(count(png, 0xFF43A047) > 0);
        assertEquals(0, count(png, TEXT_COLOR));
    }

    @Test
    public void texturesComeFromJsonThenMetaDataAndAreListedOnce() {
        AdPrefs.setPref(app, "meta_data", "{\"texture\":[\"assets://textures/extra.png\"]}");
        TextActivity a = open("Hello", null, true, true);
        // After three clicks the panel ends up visible. The list must hold four entries, the three
        // JSON textures followed by the meta_data entry, so reopening never adds duplicates.
        for (int i = 0; i < 3; i++) click(a, R.id.lay_main_font_texture);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_texture).getVisibility());
        assertEquals(4, list(a, R.id.list_texture).getAdapter().getItemCount());
        assertEquals("assets://textures/texture_1.png", tile(a, R.id.list_texture, 0).getTag());
        assertEquals("assets://textures/extra.png", tile(a, R.id.list_texture, 3).getTag());
    }

    @Test
    public void styleDialogSetsBoldOnCurrentFace() throws Exception {
        TextActivity a = open();
        click(a, R.id.lay_main_font_face);
        tile(a, R.id.list_font_face, 0).performClick();
        // Measures the ink of the monospace text before bold is applied, to compare with the PNG
        // written after.
        int normalInk = ink(AdPrefs.captureView(a.findViewById(R.id.textviewLayout)));

        click(a, R.id.lay_main_font_style);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 1 of the style dialog sets bold on the current face; the text stays monospace
        // and its PNG must carry over 15% more ink.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Typeface.BOLD, text(a).getTypeface().getStyle());
        assertTrue(monospace(text(a)));
        assertTrue(ink(done(a)) > normalInk * 1.15);
    }

    @Test
    public void seekBarSetsTextSize() throws Exception {
        TextActivity a = open();
        int normalHeight = a.findViewById(R.id.textviewLayout).getHeight();
        ((SeekBar) a.findViewById(R.id.seek_bar_text_size)).setProgress(60);
        idle();
        float density = a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(60 * density, text(a).getTextSize(), 0.01);
        assertTrue(done(a).getHeight() > normalHeight * 1.5);
    }

    @Test
    public void withoutStoragePermissionEveryActionOnlyAsksForIt() {
        TextActivity a = open("Hello", null, false, false);
        int[] actions = {R.id.btn_done, R.id.lay_main_add_text, R.id.lay_main_add_hindi_text, R.id.lay_main_font_face,
                R.id.lay_main_font_color, R.id.lay_main_font_texture, R.id.lay_main_font_style};
        // Done (index 0) must request both storage permissions with Constants.REQUEST_PERMISSION
        // and show no dialog. Every other action must show the settings message instead. Either
        // way the only start allowed is Robolectric's recorded permission-request intent, no panel
        // opens, the screen stays open and no PNG is written.
        for (int i = 0; i < actions.length; i++) {
            click(a, actions[i]);
            if (i == 0) {
                ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
                assertEquals(Constants.REQUEST_PERMISSION, request.requestCode);
                assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
                assertNull(ShadowDialog.getLatestDialog());
            } else {
                assertEquals(a.getString(R.string.msg_permission_settings), dialogMessage());
            }
            Intent started = shadowOf(a).getNextStartedActivity();
            assertTrue(started == null || started.getAction().endsWith("REQUEST_PERMISSIONS"));
            assertFalse(a.isFinishing());
            assertEquals(View.GONE, a.findViewById(R.id.layout_fontface).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.layout_texture).getVisibility());
        }
        assertFalse(new File(a.getFilesDir(), "Text_1.png").exists());
    }

    @Test
    public void rateOpensStoreOnlineAndTellsOffline() {
        TextActivity online = open("Hello", null, true, true);
        click(online, R.id.img_rate);
        // Online, rating starts an ACTION_VIEW intent whose data ends with this package's id.
        // Offline, nothing is started and a dialog shows the connection message.
        Intent store = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("id=" + app.getPackageName()));

        TextActivity offline = open("Hello", null, true, false);
        click(offline, R.id.img_rate);
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(offline.getString(R.string.msg_connection_not_available), dialogMessage());
    }
}
