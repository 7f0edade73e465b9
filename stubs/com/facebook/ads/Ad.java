// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only what BaseAdActivity calls.
package com.facebook.ads;

/** What the listeners are handed: the banner or interstitial that answered. */
public interface Ad {
}
