// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what BaseAdActivity calls.
package com.google.android.gms.ads;

/** Width and height in dp; -1 is the full width. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }
}
