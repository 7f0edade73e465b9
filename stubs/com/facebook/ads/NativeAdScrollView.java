// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A blank strip of the native ads' height. */
public class NativeAdScrollView extends FrameLayout {

    /**
     * Ignores the manager; the real view shows its ads.
     */
    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
        AdSettings.setHeight(this, context, type.height);
    }
}
