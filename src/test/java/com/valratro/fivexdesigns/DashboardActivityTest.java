/*
 * Drives DashboardActivity through Robolectric against a local HTTP image server. Each test starts
 * the server on a temporary copy of the first N stub pictures and points the app at it through the
 * "server_url" preference. Results are checked by sampling the centre pixel of each ImageView's
 * bitmap against the colour table, and by the ImageData tags on the grid slots. Asynchronous loads
 * are awaited by polling: sleep 20 ms, drain the main looper, then test again. Every server is
 * kept in a list and stopped after each test, and the purchase flag and the image loader singleton
 * are reset along with them.
 */
package com.valratro.fivexdesigns;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.sun.net.httpserver.HttpServer;
import com.valratro.billing.BillingStandIn;
import com.valratro.gaudesigns.api.ImageUrlBuilder;
import com.valratro.gaudesigns.storage.ImageHistoryStore;
import com.valratro.gaudesigns.util.AdPrefs;
import com.valratro.gaudesigns.util.Constants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The gallery through DashboardActivity against stubs/ImageServer.java serving stubs/images
 * (nine pictures, each a shape of its own colour on a light ground).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardActivityTest {
    /**
     * Entry i is the centre colour of the i-th picture in file-name order. Every entry has full
     * alpha, so none of them equals the 0 that centre returns when no image is shown.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA,
            0xFF00ACC1, 0xFFFB8C00, 0xFF6D4C41, 0xFF3949AB};
    /**
     * The four grid slots in display order. Slot s on page p shows picture 4*(p-1)+s, so page 2,
     * slot 0 is picture 4.
     */
    private static final int[] TILES = {R.id.image01, R.id.image02, R.id.image03, R.id.image04};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server started by serve is added here so tearDown can stop it. Tests use get(0) for
     * the first one started.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private DashboardActivity activity;

    /** The system media scanner: answers each scan, off the main thread, with the file's Uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        /**
         * No real scan happens. Each path gets its own thread that calls the listener with a file
         * Uri, so the callback arrives asynchronously. With a null listener nothing is called.
         */
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            for (String p : paths) {
                if (l != null) new Thread(() -> l.onScanCompleted(p, Uri.fromFile(new File(p)))).start();
            }
        }
    }

    @After
    public void tearDown() {
        // Servers stop with no delay. The purchase flag and the ImageLoader singleton are static,
        // so resetting them here keeps one test's state from leaking into the next.
        servers.forEach(s -> s.stop(0));
        BillingStandIn.setPurchasedForTest(false);
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /**
     * listFiles returns no defined order, so sorting makes copied file i line up with COLORS[i].
     * With 0 pictures the folder stays empty. ImageServer is loaded by reflection and given port
     * 0, so the system picks a free port, and the URL returned ends in a slash.
     */
    private String serve(int pictures) throws Exception {
        File dir = tmp.newFolder();
        File[] all = new File("stubs/images").listFiles();
        Arrays.sort(all);
        for (int i = 0; i < pictures; i++) Files.copy(all[i].toPath(), new File(dir, all[i].getName()).toPath());
        HttpServer server = (HttpServer) Class.forName("ImageServer").getMethod("start", File.class, int.class).invoke(null, dir, 0);
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * The URL is stored before the activity is built and set up. The activity is also kept in the
     * field that click, text and tileName read.
     */
    private DashboardActivity launch(String url) {
        AdPrefs.setPref(app, "server_url", url);
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        return activity;
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s. The condition is tested once more after the loop so
     * that the failure message names what timed out.
     */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /**
     * A fixed wait of about 0.5 s, used where a test expects nothing to change or only needs
     * pending work to settle.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 for a null view, a drawable that is not a BitmapDrawable, or a null bitmap.
     */
    private static int centre(View view) {
        Drawable d = view == null ? null : ((ImageView) view).getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Reads the ImageData tag the activity puts on a slot. It is null for an empty slot, such as
     * slot 1 on page 3 of nine pictures.
     */
    private String tileName(int slot) {
        ImageData data = (ImageData) activity.findViewById(TILES[slot]).getTag();
        return data == null ? null : data.name;
    }

    /** Waits until the grid shows page (1-based) with pictures first.. in its slots. */
    private void waitForPage(int page, int first) throws InterruptedException {
        waitFor("page " + page, () -> {
            // The loop stops at the last picture. For page 3, first is 8, so only slot 0 is
            // checked, because 8+1 is not below 9. The page label must match as well.
            for (int s = 0; s < 4 && first + s < COLORS.length; s++) {
                if (centre(activity.findViewById(TILES[s])) != COLORS[first + s]) return false;
            }
            return text(R.id.txt_page).equals("" + page);
        });
    }

    private void waitForFull(int picture) throws InterruptedException {
        waitFor("picture " + picture, () -> centre(activity.findViewById(R.id.imgFullPhoto)) == COLORS[picture]);
    }

    private void waitForRequest(int id) throws InterruptedException {
        // Counts the dialogs shown before the click. The wait ends once a newer dialog has been
        // shown and has closed again, which is taken as the request having finished.
        int shown = ShadowDialog.getShownDialogs().size();
        click(id);
        waitFor("the request", () -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog or message view gives null, so assertions fail on the value instead of
        // throwing.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Serves nine pictures, waits for page 1, opens slot 0 and waits until picture 0 fills the
     * full view.
     */
    private DashboardActivity openFirstImage() throws Exception {
        launch(serve(9));
        waitForPage(1, 0);
        click(R.id.image01);
        waitForFull(0);
        return activity;
    }

    /**
     * Only id and name are set. This is enough for the lookups keyed on the first picture, such as
     * the download path and the image URL.
     */
    private static ImageData first() {
        ImageData data = new ImageData();
        data.id = "1";
        data.name = "01_rect.png";
        return data;
    }

    /**
     * Reads an integer preference, which is 0 when it has never been set.
     */
    private int counter(String name) {
        return AdPrefs.getPref(app, name, 0);
    }

    @Test
    public void gridShowsFourImagesAPageAndShowsFetchedPagesWithoutARequest() throws Exception {
        // Nine pictures split into pages of 4, 4 and 1.
        launch(serve(9));
        waitForPage(1, 0);
        click(R.id.frm_next);
        waitForPage(2, 4);
        click(R.id.frm_next);
        waitForPage(3, 8);
        assertNull(tileName(1));
        click(R.id.frm_previous);
        // Already fetched: the slots are filled within the click, before any answer could arrive.
        assertEquals(Arrays.asList("05_circle.png", "06_diamond.png", "07_rect.png", "08_circle.png"),
                Arrays.asList(tileName(0), tileName(1), tileName(2), tileName(3)));
        assertEquals("2", text(R.id.txt_page));
    }

    @Test
    public void listAndTotalAreKeptAcrossRuns() throws Exception {
        // The history store holding four entries shows that the first page has been written to
        // storage.
        launch(serve(9));
        waitForPage(1, 0);
        waitFor("history", () -> new ImageHistoryStore(app).getImages().size() == 4);
        activity.finish();
        // The server is stopped and the in-memory list and total are cleared. The second launch
        // can then only get the names and the total of 9 from data kept across runs.
        servers.get(0).stop(0);
        ((MyApplication) app).setImageList(new ArrayList<>());
        ((MyApplication) app).setTotalCount(0);

        launch(AdPrefs.getPref(app, "server_url", ""));
        List<String> names = Arrays.asList(tileName(0), tileName(1), tileName(2), tileName(3));
        // containsAll accepts the four names in any slot order.
        assertTrue(names.containsAll(Arrays.asList("01_rect.png", "02_circle.png", "03_diamond.png", "04_rect.png")));
        assertEquals(9, ((MyApplication) app).getTotalCount());
    }

    @Test
    public void offlineTheGridShowsTheConnectionMessage() throws Exception {
        // With no active network the app counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(serve(9));
        idle();
        assertEquals(app.getString(R.string.msg_connection_not_available), dialogMessage());
        assertNull(tileName(0));
    }

    @Test
    public void detailsWalkTheWholeListFetchingPagesUpToTheLastImage() throws Exception {
        openFirstImage();
        assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) activity.findViewById(R.id.imgFullPhoto)).getScaleType());
        // Steps through pictures 1 to 8. This crosses into pages 2 and 3, which have to be fetched
        // along the way.
        for (int i = 1; i < 9; i++) {
            click(R.id.frm_next);
            waitForFull(i);
        }
        int ads = counter("ad_counter");
        // A step past the last picture leaves picture 8 shown and does not raise the ad counter.
        click(R.id.frm_next);
        idle();
        assertEquals(COLORS[8], centre(activity.findViewById(R.id.imgFullPhoto)));
        assertEquals(ads, counter("ad_counter"));

        // Going back shows the grid with the first picture in slot 0.
        activity.onBackPressed();
        idle();
        assertEquals("01_rect.png", tileName(0));
    }

    @Test
    public void unpaidActionsOpenThePurchaseWhichAnswersUnpaid() throws Exception {
        openFirstImage();
        // Each of the three actions shows the not-purchased message. Each dialog is dismissed so
        // that the next one read is new. Afterwards nothing has been saved and no activity has
        // been started.
        for (int id : new int[]{R.id.frmDownload, R.id.frmSetAsWallpaper, R.id.frmShare}) {
            click(id);
            idle();
            assertEquals(app.getString(R.string.msg_premium_not_purchased), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(AdPrefs.isDownloaded(app, first()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadSavesTheImageAndDeleteRemovesIt() throws Exception {
        BillingStandIn.setPurchasedForTest(true);
        openFirstImage();
        assertEquals(app.getString(R.string.btn_download), text(R.id.imgDownload));
        click(R.id.frmDownload);
        // After a successful save the button label changes to the delete text. The saved path is
        // looked up by the first picture.
        waitFor("Delete", () -> text(R.id.imgDownload).equals(app.getString(R.string.btn_del)));
        File saved = new File(AdPrefs.getDownloadedPath(app, first()));
        assertTrue(saved.isFile());
        assertEquals(app.getString(R.string.msg_downloaded_successfully), dialogMessage());

        // The second click deletes at once: the file and the label are checked without waiting.
        click(R.id.frmDownload);
        assertFalse(saved.exists());
        assertEquals(app.getString(R.string.btn_download), text(R.id.imgDownload));
    }

    @Test
    @Config(shadows = ScannerShadow.class)
    public void wallpaperSavesScansAndOpensTheChooserWithThePicture() throws Exception {
        BillingStandIn.setPurchasedForTest(true);
        openFirstImage();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.frmSetAsWallpaper);
        // The chooser only starts after the save and the shadowed scan callback, so the test polls
        // for it.
        waitFor("the chooser", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Constants.CHOOSER_REQUEST_CODE, chooser.requestCode);
        Intent attach = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        String path = AdPrefs.getDownloadedPath(app, first());
        assertEquals(path, attach.getData().getPath());
        assertTrue(new File(path).isFile());

        int ads = counter("ad_counter");
        // A RESULT_OK for the chooser request raises the ad counter by exactly one.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(ads + 1, counter("ad_counter"));
    }

    @Test
    public void shareSavesThenOpensTheShareChooserWithTheFile() throws Exception {
        BillingStandIn.setPurchasedForTest(true);
        openFirstImage();
        click(R.id.frmShare);
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The chooser wraps a SEND intent whose stream Uri points at the saved file.
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AdPrefs.getDownloadedPath(app, first()), stream.getPath());
        assertTrue(new File(stream.getPath()).isFile());
    }

    @Test
    public void cancelledShareLoadClosesItsProgressDialog() throws Exception {
        BillingStandIn.setPurchasedForTest(true);
        openFirstImage();
        // The picture is held at the server until the second load below has taken the loader's
        // target, as a load that has not started yet ends with no callback at all.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // A context for this exact picture path takes precedence over shorter ones on the same
        // server, so only this picture is held back. It signals when it has been asked for, then
        // waits for the answer latch.
        servers.get(0).createContext("/images/" + first().name, exchange -> {
            asked.countDown();
            try {
                answer.await();
                byte[] body = Files.readAllBytes(new File("stubs/images", first().name).toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        click(R.id.frmShare);
        // The progress dialog is shown within the click, before any answer arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waiting until the server has been asked makes sure the share load has started before the
        // competing load replaces it.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The same picture asked at another size takes the loader's target, so the share load is cancelled.
        ImageLoader.getInstance().loadImage(ImageUrlBuilder.getImageUrl(app, first()), new ImageSize(8, 8), null);
        answer.countDown();
        waitFor("the progress dialog to close", () -> !progress.isShowing());
        // The cancelled share load starts no chooser, and its dialog still closes.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void editPhotoAsksPermissionPicksAPictureAndOpensTheEditor() throws Exception {
        // The counter starts at 2. Once the editor opens, it is expected to read 0.
        AdPrefs.setPref(app, "direct_counter", 2);
        launch(serve(1));
        idle();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.btn_edit_photo);
        // Robolectric records a permission request as a started activity with the
        // REQUEST_PERMISSIONS action. Nothing else has been started yet.
        assertEquals(Constants.PERMISSION_PICK_PHOTO, shadow.getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.peekNextStartedActivity());

        // Permissions are granted and the result is delivered by hand. Each 0 is
        // PERMISSION_GRANTED, after which the activity starts the image picker.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(Constants.PERMISSION_PICK_PHOTO,
                new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, new int[]{0, 0});
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real file copied from the first stub picture. Its absolute path is what the editor
        // should receive as "image_uri".
        File picture = tmp.newFile("picked.png");
        Files.copy(new File("stubs/images/01_rect.png").toPath(), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The preloaded direct ad is shown first; the editor opens when it closes.
        waitFor("the editor", () -> shadow.peekNextStartedActivity() != null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), editor.getStringExtra("image_uri"));
        assertEquals(0, counter("direct_counter"));
    }

    @Test
    public void adHooksShowTheBannerRotateOnLoadsAndCountPageAndImageChanges() throws Exception {
        launch(serve(9));
        waitForPage(1, 0);
        // Once the first page is shown, the banner layout holds at least one child.
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.adLayout)).getChildCount() > 0);
        waitFor("rotate count", () -> counter("rotate_counter") > 0);

        int ads = counter("ad_counter");
        // The page step raises the ad counter within the click itself, before the new page loads.
        click(R.id.frm_next);
        assertEquals(ads + 1, counter("ad_counter"));
        waitForPage(2, 4);
        int rotations = counter("rotate_counter");
        click(R.id.image01);
        waitForFull(4);
        // A step between full images also adds one. The image load that follows raises the
        // rotation counter again.
        click(R.id.frm_next);
        assertEquals(ads + 2, counter("ad_counter"));
        waitForFull(5);
        assertTrue(counter("rotate_counter") > rotations);
    }

    @Test
    public void gridPagesStopAtBothEndsWhenTheTotalIsAMultipleOfFour() throws Exception {
        // Eight pictures make exactly two pages. Previous on page 1 and next on page 2 change
        // nothing, and only the one real step raises the ad counter.
        launch(serve(8));
        waitForPage(1, 0);
        int ads = counter("ad_counter");
        click(R.id.frm_previous);
        assertEquals("01_rect.png", tileName(0));
        click(R.id.frm_next);
        waitForPage(2, 4);
        click(R.id.frm_next);
        idle();
        assertEquals("2", text(R.id.txt_page));
        assertEquals("05_circle.png", tileName(0));
        assertEquals(ads + 1, counter("ad_counter"));
    }

    @Test
    public void pageStepIsUndoneOnFailureAndOnStatusZero() throws Exception {
        // The second server has no pictures. Changing the preference between clicks switches
        // servers without relaunching.
        String full = serve(9);
        String empty = serve(0);
        launch(full);
        waitForPage(1, 0);

        // A path the server does not have makes the request fail. The page stays the same and the
        // no-media image stays hidden.
        AdPrefs.setPref(app, "server_url", full + "missing/");
        waitForRequest(R.id.frm_next);
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoMedia).getVisibility());

        // The empty server's answer shows the no-media image, and the page label stays at 1.
        AdPrefs.setPref(app, "server_url", empty);
        waitForRequest(R.id.frm_next);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoMedia).getVisibility());
        assertEquals("1", text(R.id.txt_page));

        // With pictures available again the step to page 2 succeeds and the no-media image is
        // hidden.
        AdPrefs.setPref(app, "server_url", full);
        click(R.id.frm_next);
        waitForPage(2, 4);
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoMedia).getVisibility());
    }
}
