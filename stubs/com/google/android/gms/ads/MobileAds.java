// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in's network: every answer is posted to the main looper, never given inside the call.
 * Only tests set {@link #failLoads}; then every Google load fails with {@link #ERROR_CODE_NO_FILL}.
 */
public class MobileAds {

    public static boolean failLoads = false;

    static final int ERROR_CODE_NO_FILL = 3;

    static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
