package com.valratro.gaudesigns.analytics;

import android.content.Context;

import com.valratro.gaudesigns.util.AdLogger;

/**
 * No analytics service is named, so screens and events go to the log.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";

    public static void trackScreen(Context context, String screen) {
        AdLogger.log(TAG, "screen:" + screen);
    }

    public static void logEvent(Context context, String category, String action, String label) {
        // The parts are joined with slashes, and a null part prints as "null".
        AdLogger.log(TAG, "event:" + category + "/" + action + "/" + label);
    }
}
