// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that is never drawn: show() reports it opened, then closed, both posted, each
 * to the listener set at that moment.
 */
public class InterstitialAd {

    private AdListener listener = new AdListener();
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which throws without an ad unit id, this loads regardless.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        loaded = false;
        MobileAds.answer(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = !MobileAds.failLoads;
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.answer(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
                MobileAds.answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClosed();
                    }
                });
            }
        });
    }
}
