// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A blank banner of the size asked. */
public class AdView extends FrameLayout implements Ad {

    private AdListener listener;

    /**
     * Ignores the placement id, which the real Audience Network SDK uses to fetch an ad; this
     * banner stays blank.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        AdSettings.setHeight(this, context, size.height);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdSettings.answer(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (AdSettings.failLoads) {
                    listener.onError(AdView.this, AdSettings.NO_FILL);
                } else {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
