// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A blank ad view as high as its AdSize; what AdView and NativeExpressAdView share. */
abstract class BaseAdView extends FrameLayout {

    private AdListener listener;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which throws unless ad size and unit id are set, this loads regardless.
     */
    public void loadAd(AdRequest request) {
        MobileAds.answer(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (MobileAds.failLoads) {
                    listener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}
