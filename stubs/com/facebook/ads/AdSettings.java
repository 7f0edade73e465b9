// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * The stand-in's network: every answer is posted to the main looper, never given inside the call.
 * Only tests set {@link #failLoads}; then every Facebook load answers with an error.
 */
public class AdSettings {

    public static boolean failLoads = false;

    static final AdError NO_FILL = new AdError("No fill");

    static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A blank ad view is only a few dp high. */
    static void setHeight(View view, Context context, int dp) {
        view.setMinimumHeight((int) (dp * context.getResources().getDisplayMetrics().density));
    }
}
