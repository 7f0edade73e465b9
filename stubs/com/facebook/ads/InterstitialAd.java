// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

import android.content.Context;

/**
 * A full-screen ad that is never drawn: show() reports it displayed, then dismissed, both posted,
 * each to the listener set at that moment.
 */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdSettings.answer(new Runnable() {
            @Override
            public void run() {
                loaded = !AdSettings.failLoads;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, AdSettings.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Nothing is drawn, unlike the real SDK's full-screen interstitial, and the dismissal is
     * posted straight after the display instead of waiting for the user to close the ad.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdSettings.answer(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
                AdSettings.answer(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
