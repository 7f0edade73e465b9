package com.valratro.gaudesigns.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

/**
 * Fixed values the ad code reads, and the screen-based sizes of the gallery.
 */
public class AdConfig {

    public static final String testDeviceIdOne = "TEST_DEVICE_ID_ONE";
    public static final String testDeviceIdTwo = "TEST_DEVICE_ID_TWO";
    /**
     * "dd-MM-yyyy", the format of "last_user_update_data".
     */
    public static final String DEFAULT_UPDATE_DATE = "01-01-2017";

    /**
     * False when the pref has never been set.
     */
    public static boolean shouldShowRewardedAd(Context context) {
        return AdPrefs.getPref(context, "show_rewarded_ad", false);
    }

    /**
     * The screen's height in pixels: the height asked of the server for a full image.
     */
    public static int getRequiredHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Half the screen's shorter side: a grid tile's size.
     */
    public static int getThumbSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer halving: a 1080 by 1920 screen gives 540. The max keeps the size at least 1.
        return Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) / 2);
    }

    public static String getShareText(Context context, String defaultText) {
        return AdPrefs.getPref(context, "share_text", defaultText);
    }

    /**
     * Opens the app's store page, in the store app when there is one.
     */
    public static void rateApp(Context context) {
        String id = context.getPackageName();
        // Only an installed store app handles the market scheme. Without one, startActivity throws
        // and the same intent is retried with the web page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // A second ActivityNotFoundException from this call is not caught here.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));
            context.startActivity(intent);
        }
    }
}
