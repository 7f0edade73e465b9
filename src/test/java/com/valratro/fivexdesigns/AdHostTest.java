/*
 * Drives the dashboard, text and editor screens under Robolectric and checks how banner, native,
 * interstitial, rewarded and preloaded ads are picked, retried and replaced. Results are read from
 * log lines, ad-slot children, shown dialogs and started intents. Each test rewrites the ad_prefs
 * keys that AdPrefs reads and sets the ad classes' static failLoads switches to force failures. It
 * then idles the main looper so queued ad callbacks run. setUp empties BaseAdActivity's two static
 * preloaded interstitials, and tearDown clears the switches and the image loader, because all of
 * them outlive one test.
 */
package com.valratro.fivexdesigns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.fivex.cutpaste.photoeditor.R;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.valratro.gaudesigns.util.AdPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BaseAdActivity's ad and permission work, driven through the activities that call them, with
 * the ad SDK stand-ins answering on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // These static fields carry over between tests, so a preload finished earlier would be
        // shown here; setAccessible lets reflection write them whatever their access.
        for (String name : new String[]{"preLoadedGoogleInterstitial", "preLoadedFacebookInterstitial"}) {
            Field field = BaseAdActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        com.facebook.ads.AdSettings.failLoads = false;
        MobileAds.failLoads = false;
        StartAppSDK.failLoads = false;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Starts clean prefs with the given key/value pairs, online or not. */
    private void prefs(boolean online, Object... keyValues) {
        // commit writes at once, so no counter or id from an earlier setup survives; keyValues
        // alternate key and value, e.g. prefs(false, "add_data", 2) stores the single int 2.
        app.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        for (int i = 0; i < keyValues.length; i += 2) {
            set((String) keyValues[i], keyValues[i + 1]);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline removes the active network, which AdPrefs.isOnline reads; prefs(true) does not
        // bring back a network removed earlier in the same test.
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    private void set(String key, Object value) {
        // The overload follows the value's runtime type, so an int key is read back by getPref's
        // int form; anything that is neither Integer nor Boolean is cast to String.
        if (value instanceof Integer) {
            AdPrefs.setPref(app, key, (Integer) value);
        } else if (value instanceof Boolean) {
            AdPrefs.setPref(app, key, (Boolean) value);
        } else {
            AdPrefs.setPref(app, key, (String) value);
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create through resume, so any ad load started during creation is already
        // queued when get returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private TextActivity textScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return start(TextActivity.class, null);
    }

    private static void idle() {
        // Runs only tasks due now; a task posted with a delay needs idleFor, as the
        // rotating-banner test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int logged(String text) {
        // Counts all log lines containing the text across the whole test, so later asserts include
        // earlier matches: "onBackPressed:AUTOMATIC" is expected once and then twice in the reward
        // test.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static View slot(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View onlyChild(Activity activity, int id) {
        ViewGroup group = (ViewGroup) activity.findViewById(id);
        // Exactly one child is required, so a slot holding two ads or none fails here.
        assertEquals(1, group.getChildCount());
        return group.getChildAt(0);
    }

    private static ProgressDialog progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /**
     * A real 8 by 8 PNG, so decoding the picked file yields a picture rather than null.
     */
    private File picture() throws Exception {
        File file = new File(app.getFilesDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The Edit-photo button: permission is there, the picker answers with a real picture. */
    private void pickPhoto(DashboardActivity activity) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn_edit_photo).performClick();
        // The intent the button started is answered with RESULT_OK and a file Uri pointing at that
        // PNG.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
    }

    // Banner order by add_data, empty ids skipped.
    @Test
    public void bannerNetworkFollowsAddData() {
        // Each row is add_data, a banner id key, its value and the expected banner class. With 1
        // and Google id "g" the result is Google's AdView, 1 with an empty Google id falls to
        // Facebook, and 7 ends at StartApp's Banner.
        Object[][] cases = {
                {1, "google_banner_id", "g", com.google.android.gms.ads.AdView.class},
                {2, "google_banner_id", "g", com.facebook.ads.AdView.class},
                {1, "google_banner_id", "", com.facebook.ads.AdView.class},
                {3, "facebook_banner_id", "", com.startapp.android.publish.ads.banner.Banner.class},
                {7, "google_banner_id", "g", com.startapp.android.publish.ads.banner.Banner.class}};
        for (Object[] c : cases) {
            prefs(false, "add_data", c[0], (String) c[1], c[2]);
            DashboardActivity activity = start(DashboardActivity.class, null);
            assertEquals(Arrays.toString(c), c[3], onlyChild(activity, R.id.adLayout).getClass());
            assertEquals(View.VISIBLE, slot(activity, R.id.adLayout).getVisibility());
        }
    }

    @Test
    public void failedBannerRetriesOnceThenTriesTheOtherNetwork() {
        prefs(false, "add_data", 2);
        // With add_data 2, Facebook goes first and fails, then is retried once, giving two onError
        // lines and one retry line; Google's AdView then fills the slot.
        com.facebook.ads.AdSettings.failLoads = true;
        DashboardActivity activity = start(DashboardActivity.class, null);
        assertEquals(1, logged("Facebook/Banner Add Retry"));
        assertEquals(2, logged("adFacebookListener:onError"));
        assertTrue(onlyChild(activity, R.id.adLayout) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, slot(activity, R.id.adLayout).getVisibility());
    }

    @Test
    public void bannerSlotHiddenWhenStartAppFailsLast() {
        prefs(false, "add_data", 1);
        // All three networks fail: Google, first for add_data 1, logs two failures, Facebook and
        // StartApp one each, and then the slot is emptied and gone.
        com.facebook.ads.AdSettings.failLoads = true;
        MobileAds.failLoads = true;
        StartAppSDK.failLoads = true;
        DashboardActivity activity = start(DashboardActivity.class, null);
        assertEquals(2, logged("adGoogleListener:onAdFailedToLoad"));
        assertEquals(1, logged("adFacebookListener:onError"));
        assertEquals(1, logged("loadStartAppBanner:onFailedToReceiveAd"));
        assertEquals(0, ((ViewGroup) slot(activity, R.id.adLayout)).getChildCount());
        assertEquals(View.GONE, slot(activity, R.id.adLayout).getVisibility());
    }

    // Native ad.
    @Test
    public void nativeAdFillsPlaceholder() {
        prefs(true, "add_data", 3);
        TextActivity activity = textScreen();
        assertTrue(onlyChild(activity, R.id.fl_adplaceholder) instanceof com.facebook.ads.NativeAdScrollView);
        assertEquals(View.VISIBLE, slot(activity, R.id.fl_adplaceholder).getVisibility());
    }

    @Test
    public void failedGoogleNativeFallsBackToFacebook() {
        prefs(true, "add_data", 4);
        // add_data 4 tries Google native first; after its one failure the Facebook view fills the
        // placeholder.
        MobileAds.failLoads = true;
        TextActivity activity = textScreen();
        assertEquals(1, logged("LoadGoogleNativeAd : onAdFailedToLoad"));
        assertTrue(onlyChild(activity, R.id.fl_adplaceholder) instanceof com.facebook.ads.NativeAdScrollView);
        assertEquals(View.VISIBLE, slot(activity, R.id.fl_adplaceholder).getVisibility());
    }

    // Rotating banner.
    @Test
    public void everySecondPageHidesTheBannerForThreeSeconds() {
        // rotate_frequency 2 hides the banner where the rotate count divides by 2, as in
        // canShowRotateAd: on page one 1 % 2 = 1 keeps it, and on page two 2 % 2 = 0 hides it.
        prefs(false, "add_data", 4, "rotate_data", true, "rotate_frequency", 2);
        DashboardActivity activity = start(DashboardActivity.class, null);
        View banner = slot(activity, R.id.adLayout);
        activity.onPageLoaded();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.onPageLoaded();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        // Moves the looper's clock 3000 ms so the delayed re-show runs; plain idle would leave the
        // banner gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    // Interstitial on every Nth action.
    @Test
    public void everySecondActionShowsAnInterstitialAlternatingNetworks() {
        // With ad_frequency 2 the action count must divide by 2, as in canShowAd. Click one (1 %
        // 2) shows nothing; click two (2 % 2 = 0) shows a progress dialog until the ad's callbacks
        // run.
        prefs(true, "add_data", 1, "ad_frequency", 2);
        TextActivity activity = textScreen();
        View fontFace = activity.findViewById(R.id.lay_main_font_face);
        fontFace.performClick();
        assertNull(progressShown());
        fontFace.performClick();
        assertTrue(progressShown() != null);
        idle();
        assertNull(progressShown());
        // Facebook's interstitial leaves previous_load_add_data false; the next one alternates to
        // Google and sets it true.
        assertEquals(1, logged("loadFacebookInterstitialAd:onInterstitialDismissed"));
        assertFalse(AdPrefs.getPref(app, "previous_load_add_data", true));

        set("show_progress", false);
        // With show_progress false, click four (4 % 2 = 0) shows its ad with no progress dialog,
        // and click three shows none.
        fontFace.performClick();
        fontFace.performClick();
        assertNull(progressShown());
        idle();
        assertEquals(1, logged("loadGoogleInterstitialAd:onAdClosed"));
        assertTrue(AdPrefs.getPref(app, "previous_load_add_data", false));
    }

    @Test
    public void failedInterstitialFallsBackToGoogleThenStartApp() {
        // ad_frequency 1 puts an ad on every click, since any count % 1 is 0; Facebook fails, so
        // Google's interstitial is shown instead.
        prefs(true, "add_data", 1, "ad_frequency", 1);
        com.facebook.ads.AdSettings.failLoads = true;
        TextActivity activity = textScreen();
        View fontFace = activity.findViewById(R.id.lay_main_font_face);
        fontFace.performClick();
        idle();
        assertEquals(1, logged("loadFacebookInterstitialAd:onError"));
        assertEquals(1, logged("loadGoogleInterstitialAd:onAdClosed"));

        set("add_data", 4);
        // With add_data 4 and Google failing too, the fallback ends in the StartApp path logged as
        // onBackPressed:AUTOMATIC.
        MobileAds.failLoads = true;
        fontFace.performClick();
        idle();
        assertEquals(1, logged("loadGoogleInterstitialAd:onAdFailedToLoad"));
        assertEquals(1, logged("onBackPressed:AUTOMATIC"));
    }

    // Direct ads.
    @Test
    public void readyPreloadIsShownBeforeTheEditorOpens() throws Exception {
        // direct_position 1 lets a direct ad show once direct_counter reaches 1, as in
        // canShowDirectAd; the dashboard preloads a Google interstitial as it starts.
        prefs(true, "add_data", 1, "direct_position", 1);
        DashboardActivity activity = start(DashboardActivity.class, null);
        assertEquals(1, logged("interstitialGooglePreLoadAd: New onAdLoaded"));
        pickPhoto(activity);
        // Before idle, the preload's close has not run and the editor is not started; the close
        // then opens it and resets direct_counter to 0.
        assertEquals(0, logged("interstitialGooglePreLoadAd onAdClosed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        assertEquals(1, logged("interstitialGooglePreLoadAd onAdClosed"));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(editor.getStringExtra("image_uri")).isFile());
        assertEquals(0, AdPrefs.getPref(app, "direct_counter", -1));

        // The close started the next preload, which showPreLoadedInterstitialAd shows.
        assertEquals(2, logged("interstitialGooglePreLoadAd: New onAdLoaded"));
        // This close is logged with a colon after the ad name, unlike the close before the editor,
        // so neither text contains the other and the two counts stay apart.
        activity.showPreLoadedInterstitialAd();
        idle();
        assertEquals(1, logged("interstitialGooglePreLoadAd: onAdClosed"));
    }

    @Test
    public void withoutReadyPreloadTheEditorOpensAtOnceAndAPreloadStarts() throws Exception {
        prefs(true, "add_data", 1, "direct_position", 1);
        // Both networks fail, so no preload is ready; Google is allowed again before the pick, so
        // the preload started afterwards loads.
        MobileAds.failLoads = true;
        com.facebook.ads.AdSettings.failLoads = true;
        DashboardActivity activity = start(DashboardActivity.class, null);
        assertEquals(1, logged("interstitialFacebookPreLoadAd:onError"));
        MobileAds.failLoads = false;
        pickPhoto(activity);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertEquals(1, logged("interstitialGooglePreLoadAd: New onAdLoaded"));
        assertEquals(2, AdPrefs.getPref(app, "direct_counter", -1));
    }

    @Test
    public void offlineOrDirectAdOffOpensTheScreenAtOnce() {
        // Online with direct_add false the text dialog screen opens at once; prefs(false) then
        // clears every key, goes offline, and it still opens at once.
        prefs(true, "direct_add", false);
        TextActivity activity = textScreen();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.lay_main_add_text).performClick();
        assertEquals(EditTextDialogActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        prefs(false);
        activity.findViewById(R.id.lay_main_add_text).performClick();
        assertEquals(EditTextDialogActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        idle();
        // These are substring counts, so 0 means no line mentions an interstitial or a preload at
        // all.
        assertEquals(0, logged("InterstitialAd"));
        assertEquals(0, logged("PreLoadAd"));
    }

    @Test
    public void editorOpeningCountsTowardADirectInterstitial() throws Exception {
        // Opened directly with direct_add false, the editor still counts toward a direct ad. With
        // direct_position 1, a Google interstitial (add_data 4) shows and closes, and
        // direct_counter returns to 0 without a progress dialog.
        prefs(true, "add_data", 4, "direct_add", false, "direct_position", 1);
        Intent intent = new Intent(app, MainActivity.class).putExtra("image_uri", picture().getAbsolutePath());
        start(MainActivity.class, intent);
        idle();
        assertEquals(1, logged("loadGoogleInterstitialAd:onAdClosed"));
        assertEquals(0, AdPrefs.getPref(app, "direct_counter", -1));
        assertNull(progressShown());
    }

    // StartApp ads.
    @Test
    public void startAppAdChosenByRewardFlagAndDaysSinceLastReward() {
        // Both dates use dd-MM-yyyy, the form of last_user_update_data; 3 * 86400000 ms puts the
        // last reward three days back.
        String today = AdPrefs.formatDate(System.currentTimeMillis(), "dd-MM-yyyy");
        String daysAgo = AdPrefs.formatDate(System.currentTimeMillis() - 3 * 86400000L, "dd-MM-yyyy");
        prefs(true, "add_data", 5, "ad_frequency", 1, "last_user_update_data", daysAgo);
        TextActivity activity = textScreen();
        View fontFace = activity.findViewById(R.id.lay_main_font_face);
        // Rewards are off after the clear, so add_data 5 shows and closes a StartApp ad with no
        // rewarded video.
        fontFace.performClick();
        idle();
        assertEquals(1, logged("onBackPressed:AUTOMATIC"));
        assertEquals(0, logged("showAd:REWARDED_VIDEO"));

        set("show_rewarded_ad", true);
        // With rewards on and the last one three days old, the rewarded video shows and
        // last_user_update_data becomes today.
        fontFace.performClick();
        idle();
        assertEquals(1, logged("showAd:REWARDED_VIDEO"));
        assertEquals(1, logged("Start App/Rewarded Add Clicked"));
        assertEquals(today, AdPrefs.getPref(app, "last_user_update_data", ""));

        // With the last reward dated today, this click gets StartApp's full-screen ad, not a
        // second rewarded video.
        fontFace.performClick();
        idle();
        assertEquals(1, logged("loadStartAppFullScreenAd: adDisplayed"));

        set("add_data", 3);
        set("show_rewarded_ad", false);
        set("facebook_interstitial_id", "");
        // add_data 3 with an empty Facebook interstitial id and rewards off ends at the StartApp
        // path, raising the automatic-close count to 2.
        fontFace.performClick();
        idle();
        assertEquals(2, logged("onBackPressed:AUTOMATIC"));
        assertEquals(1, logged("showAd:REWARDED_VIDEO"));
    }

    @Test
    public void failedRewardedAdFallsBackToFullScreenAd() {
        // add_data 0 with rewards on and StartApp failing: the rewarded ad fails, and the
        // full-screen ad tried after it fails too.
        prefs(true, "add_data", 0, "ad_frequency", 1, "show_rewarded_ad", true);
        StartAppSDK.failLoads = true;
        textScreen().findViewById(R.id.lay_main_font_face).performClick();
        idle();
        assertEquals(1, logged("Admob/Rewarded Failed To ReceiveAd"));
        assertEquals(1, logged("loadStartAppFullScreenAd: onFailedToReceiveAd"));
    }

    // Storage permission.
    @Test
    public void storagePermissionAskedThenAskedAgainThenSentToSettings() {
        prefs(false);
        DashboardActivity activity = start(DashboardActivity.class, null);
        View edit = activity.findViewById(R.id.btn_edit_photo);
        edit.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // With a rationale due for write access, the next click asks for that one permission only.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        edit.performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        edit.performClick();
        // Without a rationale, no new request is made (the same object remains) and a dialog opens
        // instead; clearing started intents makes the settings intent the next one read.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == request);
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
