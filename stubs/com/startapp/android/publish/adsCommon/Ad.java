// Stand-in for the StartApp SDK (com.startapp.android.publish): only what BaseAdActivity calls.
package com.startapp.android.publish.adsCommon;

/** What the listeners are handed: the ad that answered. */
public interface Ad {
}
