/*
 * Writes debug messages under the caller's tag, and exceptions under one fixed tag, to Android's
 * log.
 */
package com.valratro.gaudesigns.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's messages and caught exceptions to the log.
 */
public class AdLogger {

    private static final String TAG = "AdLogger";

    public static void log(String tag, String message) {
        // A null message is logged as the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void logException(Throwable ex) {
        Log.e(TAG, "caught", ex);
    }

    public static void reportException(Context context, String where, Throwable ex) {
        Log.e(TAG, where, ex);
    }
}
