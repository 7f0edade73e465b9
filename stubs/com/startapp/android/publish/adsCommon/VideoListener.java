// Stand-in for the StartApp SDK (com.startapp.android.publish): only what BaseAdActivity calls.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {

    void onVideoCompleted();
}
