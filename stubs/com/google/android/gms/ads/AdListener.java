// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

/** Every callback does nothing unless overridden. */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }
}
