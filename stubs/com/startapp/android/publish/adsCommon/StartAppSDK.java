// Stand-in for the StartApp SDK (com.startapp.android.publish): only what BaseAdActivity calls.
package com.startapp.android.publish.adsCommon;

/** Only tests set {@link #failLoads}; then every StartApp banner, ad and back-press ad fails. */
public class StartAppSDK {

    public static boolean failLoads = false;
}
