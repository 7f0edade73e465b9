// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

import android.content.Context;

/** Loads native ads; a load asked while one is on its way is the same load. */
public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private Listener listener;
    private boolean loading;

    /**
     * Ignores placement and count; the real manager fetches up to count ads.
     */
    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        if (loading) {
            return;
        }
        loading = true;
        AdSettings.answer(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener == null) {
                    return;
                }
                if (AdSettings.failLoads) {
                    listener.onAdError(AdSettings.NO_FILL);
                } else {
                    listener.onAdsLoaded();
                }
            }
        });
    }
}
