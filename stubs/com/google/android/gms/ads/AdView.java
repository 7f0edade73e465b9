// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A blank banner. */
public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
