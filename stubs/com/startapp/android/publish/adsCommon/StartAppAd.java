// Stand-in for the StartApp SDK (com.startapp.android.publish): only what BaseAdActivity calls.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Full-screen, rewarded-video and back-press ads that are never drawn: a shown ad is written to
 * the log (tag "StartApp") and reported displayed, then hidden; a rewarded video also completes.
 * Every answer is posted to the main looper.
 */
public class StartAppAd implements Ad {

    public enum AdMode {
        AUTOMATIC, REWARDED_VIDEO
    }

    private static final String TAG = "StartApp";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMode mode = AdMode.AUTOMATIC;
    private boolean ready;
    private VideoListener videoListener;

    /**
     * The context is ignored here, while the real StartApp SDK keeps it to load and show its ads.
     */
    public StartAppAd(Context context) {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void loadAd(AdMode adMode, final AdEventListener listener) {
        mode = adMode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = !StartAppSDK.failLoads;
                if (ready) {
                    listener.onReceiveAd(StartAppAd.this);
                } else {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(final AdDisplayListener listener) {
        final boolean shown = ready;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    if (listener != null) {
                        listener.adNotDisplayed(StartAppAd.this);
                    }
                    return;
                }
                Log.d(TAG, "showAd:" + mode);
                if (listener != null) {
                    listener.adDisplayed(StartAppAd.this);
                }
                if (mode == AdMode.REWARDED_VIDEO && videoListener != null) {
                    videoListener.onVideoCompleted();
                }
                if (listener != null) {
                    listener.adHidden(StartAppAd.this);
                }
            }
        });
    }

    /** Shows the exit ad, unless the network fails. */
    public void onBackPressed() {
        // Nothing is drawn: only a log line is posted, whereas the real StartApp SDK's
        // onBackPressed shows a full-screen exit ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, StartAppSDK.failLoads ? "onBackPressed:no ad" : "onBackPressed:" + AdMode.AUTOMATIC);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
