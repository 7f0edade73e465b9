/*
 * Base activity that places banner, native and full-screen ads from the Facebook Audience Network,
 * Google Mobile Ads and StartApp libraries, and falls back from one network to another. Each
 * choice reads the integer pref "add_data" to order the networks and skips a network whose stored
 * unit id is empty. On failure a listener tears down its view and tries the next network: banner
 * and interstitial chains end at StartApp, and native chains simply stop. Banner state feeds a
 * handler-driven rotation, interstitials alternate networks through the "previous_load_add_data"
 * pref, and direct ads are preloaded into static fields and shown before an intent is started.
 * Lifecycle overrides forward pause, resume, save and restore to the ad objects and destroy them,
 * and two helpers request and check storage permission.
 */
package com.valratro.fivexdesigns;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.fivex.cutpaste.photoeditor.R;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.analytics.AnalyticsTracker;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.Date;

public class BaseAdActivity extends AppCompatActivity {

    /**
     * Shared with subclasses; requestStoragePermission uses it to show the settings dialog once
     * the storage permission can no longer be asked for directly.
     */
    public AlertHelper permissionHelper = new AlertHelper();

    private String logTag = "LocalBaseActivity";

    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity; rotateRunnable runs on it, and onDestroy removes pending posts from it.
     */
    public Handler handler = new Handler();

    /**
     * Container for whichever banner view is current. The Facebook and Google loaders look it up
     * only while it is null, but loadStartAppBanner looks it up on every call. The failure
     * listeners and the rotation runnable toggle its visibility.
     */
    private LinearLayout adLayout;

    //Facebook
    private com.facebook.ads.AdView facebookBannerView;
    /**
     * Current Google banner; onResume, onPause and onDestroy act on it only while it is non-null,
     * and the failure listener destroys it and sets it to null.
     */
    private com.google.android.gms.ads.AdView googleBannerView;
    /**
     * Manager for one Facebook native ad. It is rebuilt on each loadFacebookNativeAd call, and the
     * scroll view built in onAdsLoaded reads from it.
     */
    private NativeAdsManager facebookNativeAdsManager;
    /**
     * Frame that holds either the Facebook native scroll view or the Google express view. The
     * failure paths empty and hide it before any fallback network is tried.
     */
    private FrameLayout nativeAdPlaceholder;
    private NativeAdScrollView facebookNativeScrollView;
    /**
     * Google native express view. It is only resumed, paused or destroyed while nativeAdLoaded is
     * true, so a view whose load failed is never paused, resumed or destroyed.
     */
    private NativeExpressAdView googleNativeAdView;
    //StartApp
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Built lazily by showProgressDialog and set back to null only when a dismiss actually
     * happens; it is shown while an interstitial loads and hidden by every load, open, close,
     * click or failure callback.
     */
    private ProgressDialog progressDialog;

    //Facebook Banner Ad Listener
    private AdListener facebookBannerListener = new AdListener() {
        // Listener shared by every Facebook banner view this class creates. It sets bannerLoaded,
        // which showRotatingBanner needs before it will rotate anything.
        @Override
        public void onLoggingImpression(Ad ad) {
            AdLogger.log(logTag, "adFacebookListener:onLoggingImpression");
        }

        // Retry chain on failure. The first failure in the activity retries Facebook once. Later
        // failures try Google only in modes 2 or 3 with a non-empty Google id, and otherwise fall
        // to StartApp. Example in mode 2: Facebook fails, Facebook retried, fails again, Google
        // loads, Google fails; bannerRetried is already true and mode 2 is not 1 or 4, so StartApp
        // is loaded.
        @Override
        public void onError(Ad ad, AdError error) {
            try {
                AdLogger.log(logTag, "adFacebookListener:onError" + error.getErrorMessage());
                bannerLoaded = false;
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Banner Failed To ReceiveAd");
                // The failed view is destroyed and dropped before any reload, so the layout never
                // holds two banners and the dead view is not resumed later.
                if (facebookBannerView != null) {
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                if (adLayout != null) {
                    adLayout.removeAllViews();
                    if (adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                    }
                }
                // Nothing in this class resets bannerRetried to false, so each activity instance
                // retries the same network at most once; the flag is shared with the Google
                // listener.
                if (!bannerRetried) {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Banner Add Retry");
                    bannerRetried = true;
                    loadFacebookBanner(true);
                } else {
                    //retry add did not work
                    if (((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3))) {
                        //check google banner
                        if (AdPrefs.getPref(getActivityContext(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                            // Setting the flag again here keeps the Google listener from spending
                            // its own retry on this fallback, so a Google failure goes straight to
                            // the next step.
                            bannerRetried = true;
                            loadGoogleBanner(true);
                        } else {
                            loadStartAppBanner();
                        }
                    } else {
                        loadStartAppBanner();
                    }
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                AdLogger.log(logTag, "adFacebookListener:onAdLoaded");
                // Marks the banner as showable; showRotatingBanner ignores every call until some
                // banner listener sets this.
                bannerLoaded = true;
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Banner Add Displayed");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            try {
                AdLogger.log(logTag, "adFacebookListener:onAdClicked");
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Banner Add Clicked");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }
    };

    /**
     * Shared between the Facebook and Google banner listeners: whichever network fails first uses
     * up the single same-network retry for both.
     */
    private boolean bannerRetried = false;
    //Google Banner Ad Listener
    private com.google.android.gms.ads.AdListener googleBannerListener = new com.google.android.gms.ads.AdListener() {
        // Mirror of the Facebook failure path. A first failure retries Google with force true,
        // which switches to the fixed BANNER size. Later failures try Facebook only in modes 1 or
        // 4 with a non-empty Facebook id, and otherwise load StartApp. Example in mode 4: Google
        // fails, Google retried, fails, Facebook tried; a Facebook failure then finds
        // bannerRetried true and mode 4 outside 2 and 3, so it loads StartApp.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The super calls keep whatever the library's base listener does before this class
            // reacts.
            super.onAdFailedToLoad(errorCode);
            try {
                AdLogger.log(logTag, "adGoogleListener:onAdFailedToLoad" + errorCode);
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Banner Failed To ReceiveAd");
                bannerLoaded = false;
                if (googleBannerView != null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }
                if (adLayout != null) {
                    adLayout.removeAllViews();
                    if (adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                    }
                }

                if (!bannerRetried) {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Banner Add Retry");
                    bannerRetried = true;
                    loadGoogleBanner(true);
                } else {
                    if (((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4))) {
                        //check facebook banner id
                        if (AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                            bannerRetried = true;
                            loadFacebookBanner(true);
                        } else {
                            loadStartAppBanner();
                        }
                    } else {
                        loadStartAppBanner();
                    }
                }

            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                AdLogger.log(logTag, "adGoogleListener:onAdLoaded");
                // Same gate as the Facebook listener: rotation only starts once a banner has been
                // received.
                bannerLoaded = true;
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Banner Add Displayed");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            try {
                AdLogger.log(logTag, "adGoogleListener:onAdOpened");
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Banner Add Clicked");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            AdLogger.log(logTag, "adGoogleListener:onAdLeftApplication");
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            AdLogger.log(logTag, "adGoogleListener:onAdImpression");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdLogger.log(logTag, "adGoogleListener:onAdClosed");
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdLogger.log(logTag, "adGoogleListener:onAdClicked");
        }
    };

    //Load Title Bar Ad Load Banner
    public void loadInitialAd() {
        // Picks the first banner network for the screen. Mode 1 tries Google, then Facebook, then
        // StartApp; mode 2 tries Facebook, then Google, then StartApp; mode 3 tries Facebook or
        // StartApp; mode 4 tries Google or StartApp; any other mode goes straight to StartApp. A
        // network is skipped when its stored id is empty, and a missing key returns a non-empty
        // default, so it counts as present.
        try {
            // The rotation flag is read before any banner is requested, so rotateRunnable sees the
            // current setting even if no showRotatingBanner call ever refreshes it.
            setRotateEnabled(AdPrefs.getPref(getActivityContext(), "rotate_data", false));
            AdLogger.log(logTag, "isRotateDataStop:" + AdPrefs.getPref(getActivityContext(), "rotate_data", false));
            AdLogger.log(logTag, "ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "add_data", 1));

            // All loads here pass force false, so a Google banner starts as SMART_BANNER; only the
            // retry after a failure uses the fixed size.
            if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) {
                //let/s check google banner is valid or not
                if (AdPrefs.getPref(getActivityContext(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                    loadGoogleBanner(false);
                } else if (AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                    loadFacebookBanner(false);
                } else {
                    loadStartAppBanner();
                }
            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) {
                //let/s check facebook banner is valid or not
                if (AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                    loadFacebookBanner(false);
                } else if (AdPrefs.getPref(getActivityContext(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                    loadGoogleBanner(false);
                } else {
                    loadStartAppBanner();
                }

            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3) {
                //let/s check facebook banner is valid or not
                if (AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                    loadFacebookBanner(false);
                } else {
                    loadStartAppBanner();
                }
            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4) {
                //let/s check google banner is valid or not
                if (AdPrefs.getPref(getActivityContext(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                    loadGoogleBanner(false);
                } else {
                    loadStartAppBanner();
                }
            } else {
                loadStartAppBanner();
            }


        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    private boolean nativeAdLoaded = false;

    /**
     * Returns the activity itself, typed as FragmentActivity, which is the context every pref,
     * analytics and ad call in this class is given.
     */
    public FragmentActivity getActivityContext() {
        return this;
    }

    /**
     * Facebook Load Banner
     */
    private void loadFacebookBanner(boolean force) {
        // Cleared first so rotation stays off until this new view reports a load.
        bannerLoaded = false;
        // The lookup and the software layer are applied once per activity; later calls reuse the
        // same layout.
        if (adLayout == null) {
            adLayout = (LinearLayout) findViewById(R.id.adLayout);
            try {
                boolean isLollipop = false;
                // The software layer type turns off hardware acceleration for this container only,
                // on API level 21 exactly or on a device whose model name contains "nexus".
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    isLollipop = true;
                }
                String model = Build.MODEL.toLowerCase();
                boolean isNexus = model.contains("nexus");
                if (isLollipop || isNexus) {
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }
        //check if the device is tablet;
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        // The size is 90 dp high when the resource flag is_tablet is true and 50 dp otherwise;
        // both branches build the same view whatever force is.
        if (force) {
            facebookBannerView = new com.facebook.ads.AdView(getActivityContext(), AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"), isTablet ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        } else {
            facebookBannerView = new com.facebook.ads.AdView(getActivityContext(), AdPrefs.getPref(getActivityContext(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"), isTablet ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        }
        facebookBannerView.setAdListener(facebookBannerListener);
        // The view is added and made visible right after loadAd, before any result arrives;
        // onError removes it and hides the layout again if loading fails.
        facebookBannerView.loadAd();
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(facebookBannerView);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Google Load Banner
     */
    private void loadGoogleBanner(boolean force) {
        // Same order as the Facebook loader: clear the loaded flag, find the layout once, build
        // and request a view, then swap it into the layout at once.
        bannerLoaded = false;
        if (adLayout == null) {
            adLayout = (LinearLayout) findViewById(R.id.adLayout);
            try {
                //check if nexus device or android version is lollipop
                boolean isLollipop = false;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    isLollipop = true;
                }
                String model = Build.MODEL.toLowerCase();
                boolean isNexus = model.contains("nexus");
                if (isLollipop || isNexus) {
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }

        // A new view is built on every call, and the previous one is not reused; the failure
        // listener destroys the old view before calling back here.
        googleBannerView = new com.google.android.gms.ads.AdView(getActivityContext());
        googleBannerView.setAdUnitId(AdPrefs.getPref(getActivityContext(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID"));
        // force is true only on the fallback and retry paths, which request the fixed BANNER size
        // instead of SMART_BANNER.
        if (force) {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        } else {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        googleBannerView.setAdListener(googleBannerListener);
        // Both test device ids from AdConfig are added to every request built in this class, for
        // banners, native and interstitials alike.
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(AdConfig.testDeviceIdOne)
                .addTestDevice(AdConfig.testDeviceIdTwo);
        googleBannerView.loadAd(builder.build());

        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(googleBannerView);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * StartApp Load Banner
     */
    private void loadStartAppBanner() {
        // Last stop of both banner chains; its listener only hides the layout on failure and tries
        // no other network.
        bannerLoaded = false;
        // Unlike the other two loaders, the layout is looked up on every call, and the software
        // layer check runs each time too.
        adLayout = (LinearLayout) findViewById(R.id.adLayout);
        try {
            //check if nexus device or android version is lollipop
            boolean isLollipop = false;
            // This check is true for every API level from 21 up, so the software layer applies on
            // all newer devices as well as on Nexus models.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isLollipop = true;
            }
            String model = Build.MODEL.toLowerCase();
            boolean isNexus = model.contains("nexus");
            if (isLollipop || isNexus) {
                adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
        // The StartApp banner is kept only in the layout, with no field, so the lifecycle and
        // onDestroy methods never pause or destroy it directly; removeAllViews in onDestroy drops
        // it.
        Banner startAppBannerView = new Banner(getActivityContext());
        startAppBannerView.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                //ad loaded
                try {
                    AdLogger.log(logTag, "loadStartAppBanner:onReceiveAd");
                    bannerLoaded = true;
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Banner Add Displayed");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                try {
                    AdLogger.log(logTag, "loadStartAppBanner:onFailedToReceiveAd");
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Banner Failed To ReceiveAd");
                    bannerLoaded = false;
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        if (adLayout.getVisibility() == View.VISIBLE) {
                            adLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    AdLogger.logException(e);
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    AdLogger.log(logTag, "loadStartAppBanner:onClick");
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Banner Add Clicked");
                } catch (Exception e) {
                    AdLogger.logException(e);
                }
            }
        });

        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(startAppBannerView);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Load Native AD
     */
    public void loadNativeAd() {
        // Native ads follow the same mode numbers as banners, but without a StartApp step. Modes 2
        // and 3 start with Facebook and modes 1 and 4 start with Google. Any other mode, or an
        // empty id for the chosen network, loads nothing.
        AdLogger.log(logTag, "ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "add_data", 1));
        if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
            //facebook native
            if (AdPrefs.getPref(getActivityContext(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0) {
                loadFacebookNativeAd();
            }
        } else if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4)) {
            //google native
            if (AdPrefs.getPref(getActivityContext(), "google_native_id", "YOUR_GOOGLE_NATIVE_ID").length() != 0) {
                loadGoogleNativeAd();
            }
        }
    }

    /**
     * Facebook Load Native Ad
     */
    private void loadFacebookNativeAd() {
        // Requests one Facebook native ad through a new manager and shows it as a 100 dp scroll
        // view in the placeholder. The placeholder is found once and, as with banners, given a
        // software layer on API level 21 or Nexus models.
        AdLogger.log(logTag, "LoadFacebookNativeAd : ");
        nativeAdLoaded = false;
        if (nativeAdPlaceholder == null) {
            nativeAdPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder);
            try {
                boolean isLollipop = false;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    isLollipop = true;
                }
                String model = Build.MODEL.toLowerCase();
                boolean isNexus = model.contains("nexus");
                if (isLollipop || isNexus) {
                    nativeAdPlaceholder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }
        //load facebook native ad
        facebookNativeAdsManager = new NativeAdsManager(
                BaseAdActivity.this,
                AdPrefs.getPref(getActivityContext(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID"),
                1);

        // The listener must be attached before loadAds, because the manager reports the outcome
        // only through it.
        facebookNativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError error) {
                try {
                    AdLogger.log(logTag, "LoadFacebookNativeAd : onAdError" + error.getErrorMessage());
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Native Failed To ReceiveAd");
                    nativeAdLoaded = false;
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.setVisibility(View.GONE);

                    // Falls back to Google native only in modes 2 and 3, the modes that start with
                    // Facebook. In mode 1 or 4 a Facebook failure was itself a fallback from
                    // Google, so the chain stops here with the placeholder hidden.
                    if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
                        if (AdPrefs.getPref(getActivityContext(), "google_native_id", "YOUR_GOOGLE_NATIVE_ID").length() != 0) {
                            loadGoogleNativeAd();
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdsLoaded() {
                AdLogger.log(logTag, "LoadFacebookNativeAd : onAdsLoaded");
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Native Install Add Displayed");
                    nativeAdLoaded = true;
                    // Removing the previous scroll view first keeps at most one Facebook native
                    // view in the placeholder across repeated loads.
                    if (facebookNativeScrollView != null) {
                        nativeAdPlaceholder.removeView(facebookNativeScrollView);
                    }
                    // The scroll view pulls its ad from facebookNativeAdsManager, so the manager
                    // must already have loaded; that is why it is built here and not in
                    // loadFacebookNativeAd.
                    facebookNativeScrollView = new NativeAdScrollView(getActivityContext(), facebookNativeAdsManager, NativeAdView.Type.HEIGHT_100);

                    nativeAdPlaceholder.addView(facebookNativeScrollView);
                    nativeAdPlaceholder.setVisibility(View.VISIBLE);

                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }

            }
        });

        // Initiate a request to load the ad.
        facebookNativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        facebookNativeAdsManager.loadAds();
    }

    /**
     * Google Native Ad
     */
    private void loadGoogleNativeAd() {
        // Builds a Google native express view, requests an ad and adds the view to the placeholder
        // only after onAdLoaded.
        AdLogger.log(logTag, "LoadGoogleNativeAd : ");
        nativeAdLoaded = false;
        if (nativeAdPlaceholder == null) {
            nativeAdPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder);
            try {
                //check if nexus device or android version is lollipop
                boolean isLollipop = false;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    isLollipop = true;
                }
                String model = Build.MODEL.toLowerCase();
                boolean isNexus = model.contains("nexus");
                if (isLollipop || isNexus) {
                    nativeAdPlaceholder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }


        googleNativeAdView = new NativeExpressAdView(BaseAdActivity.this);
        googleNativeAdView.setAdUnitId(AdPrefs.getPref(getActivityContext(), "google_native_id", "YOUR_GOOGLE_NATIVE_ID"));
        // A width of -1 is the library's FULL_WIDTH value, so the view spans the placeholder and
        // is 80 dp high.
        googleNativeAdView.setAdSize(new com.google.android.gms.ads.AdSize(-1, 80));
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(AdConfig.testDeviceIdOne)
                .addTestDevice(AdConfig.testDeviceIdTwo);
        googleNativeAdView.loadAd(builder.build());
        googleNativeAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdFailedToLoad" + i);
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Native Failed To ReceiveAd");
                    nativeAdLoaded = false;
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.setVisibility(View.GONE);

                    // The reverse of the Facebook fallback: a Google failure tries Facebook only
                    // in modes 1 and 4. Example in mode 1: Google fails, Facebook is tried, and if
                    // Facebook fails too its listener sees mode 1, outside 2 and 3, and stops
                    // without another Google request.
                    if (((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4))) {
                        if (AdPrefs.getPref(getActivityContext(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0) {
                            loadFacebookNativeAd();
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdLoaded");
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Native Install Add Displayed");
                    // Set only on success, so onResume, onPause and onDestroy touch
                    // googleNativeAdView only after it has shown an ad.
                    nativeAdLoaded = true;
                    // The placeholder is emptied before adding, so a Facebook scroll view from an
                    // earlier load cannot stay beside the Google view.
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.addView(googleNativeAdView);
                    nativeAdPlaceholder.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdOpened");
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Native Add Clicked");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdClicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdClosed");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AdLogger.log(logTag, "LoadGoogleNativeAd : onAdLeftApplication");
            }
        });

    }

    /**
     * Resumes the Google banner and native view, then forwards the resume to StartApp. Each step
     * is wrapped so one library's exception cannot stop the others.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (googleBannerView != null) {
                googleBannerView.resume();
            }
            if (googleNativeAdView != null && nativeAdLoaded) {
                googleNativeAdView.resume();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
        try {
            if (startAppAd != null) {
                startAppAd.onResume();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    @Override
    protected void onPause() {
        // The Google views are paused before super.onPause, while StartApp is told afterwards; the
        // order is kept as written.
        try {
            if (googleBannerView != null) {
                googleBannerView.pause();
            }
            if (googleNativeAdView != null && nativeAdLoaded) {
                googleNativeAdView.pause();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
        super.onPause();
        try {
            if (startAppAd != null) {
                startAppAd.onPause();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Forwards the bundle so StartApp can store its own state alongside the activity's.
        super.onSaveInstanceState(outState);
        try {
            if (startAppAd != null) {
                startAppAd.onSaveInstanceState(outState);
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // StartApp restores from the bundle before super.onRestoreInstanceState runs, the reverse
        // of the save order.
        try {
            if (startAppAd != null) {
                startAppAd.onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // Pending rotation passes are removed first, so a delayed rotateRunnable cannot touch
            // adLayout after the activity is gone.
            handler.removeCallbacks(rotateRunnable);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }
            // Only the Google native view that actually loaded is destroyed; the native field
            // itself is not set to null here.
            if (googleNativeAdView != null && nativeAdLoaded) {
                googleNativeAdView.destroy();
            }
            // Only the on-demand Facebook interstitial is destroyed; the static preloaded
            // interstitials are left alone and outlive this activity instance.
            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
                facebookInterstitial = null;
            }
            // Passing false dismisses any progress dialog still open from an interstitial load, so
            // the dialog is not left attached to a finishing activity.
            showProgressDialog(false, false);
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
        super.onDestroy();
        try {
            // Only asks the runtime for a collection; the VM is free to ignore the request.
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /********************************* ROTATE BANNER ****************************/
    private boolean bannerLoaded = false;

    /**
     * Rotation phase flag. false means the next runnable pass hides the banner, and true means the
     * next pass shows it again.
     */
    private boolean bannerHidden = true;

    /**
     * Copied from the "rotate_data" pref by loadInitialAd and again by each showRotatingBanner
     * call; false makes every runnable pass just show the banner.
     */
    private boolean rotateEnabled = false;

    private void setRotateEnabled(boolean flag) {
        rotateEnabled = flag;
    }

    /**
     * This acts only after a banner has loaded. Each call counts toward the rotate threshold. When
     * due, bannerHidden is set to false so the runnable's first pass hides the banner.
     */
    public void showRotatingBanner() {
        try {
            // Example: before any banner listener reports a load, bannerLoaded is false and the
            // call does nothing, not even counting.
            if ((adLayout != null) && bannerLoaded) {
                // Refreshed on each call, so a pref change takes effect on the next rotation
                // without reloading the banner.
                setRotateEnabled(AdPrefs.getPref(getActivityContext(), "rotate_data", false));
                // The counter goes up before the check, so the call that reaches the threshold is
                // the one that rotates; canShowRotateAd decides from the stored count.
                AdPrefs.incrementRotateCounter(getActivityContext());
                if (AdPrefs.canShowRotateAd(getActivityContext())) {
                    AdLogger.log(logTag, "canShowRotateAd Now");
                    bannerHidden = false;
                    // Removing pending callbacks before posting keeps a single rotation cycle
                    // alive; without it a second trigger during the 3 s hide could start a second,
                    // overlapping cycle.
                    handler.removeCallbacks(rotateRunnable);
                    handler.post(rotateRunnable);
                }
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * With rotation on, a pass that finds bannerHidden false hides the layout and reposts after
     * 3000 ms. The next pass shows it again and stops. With rotation off, it just makes sure the
     * layout is visible. So each trigger gives one 3 s hide.
     */
    protected Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // When rotation is off the banner is forced visible and bannerHidden reset, so a cycle
            // that was switched off mid-hide still ends with the banner shown.
            if (!rotateEnabled) {
                bannerHidden = false;
                //if Layout is gone... make it visible
                if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (!bannerHidden) {
                    bannerHidden = true;
                    //if Layout is visible... make it gone
                    if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                    }
                    // Only the hiding pass reposts, so each cycle is exactly two passes and never
                    // loops on its own.
                    handler.postDelayed(rotateRunnable, 3000);
                } else {
                    bannerHidden = false;
                    //if Layout is gone... make it visible
                    if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /*************************** INTERSTITIAL AD *******************************/
    private InterstitialAd facebookInterstitial;
    //Google InterstitiaL Ad
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;

    /**
     * Called When Back Press and Normal Ad Should Show
     */
    public void processAd() {
        // Normal interstitial path. It counts every call, even when offline, because the counter
        // is incremented before the network check; canShowAd then decides from that count whether
        // this call loads an ad.
        AdLogger.log(logTag, "processAd");
        AdPrefs.incrementAdCounter(getActivityContext());
        if (AdPrefs.isOnline(getActivityContext())) {
            if (AdPrefs.canShowAd(getActivityContext())) {
                //load ad
                AdLogger.log(logTag, "canShowAd");
                loadInterstitialAd(false);
            }
        }
    }

    /**
     * Called When Normal OR Direct Ad Should Show
     */
    public void processDirectOrNormalAd() {
        //check internet before general operations
        if (AdPrefs.isOnline(getActivityContext())) {
            // Needs network, since the whole method sits inside the isOnline check. With
            // "direct_add" false, direct_position 0 routes to processAd and any other position to
            // processDirectAd. With "direct_add" true, only position 0 does anything here, routing
            // to processAd; other positions do nothing.
            if (!AdPrefs.getPref(getActivityContext(), "direct_add", true)) {
                if (AdPrefs.getPref(getActivityContext(), "direct_position", 3) == 0) {
                    processAd();
                } else {
                    processDirectAd();
                }
            } else {
                if (AdPrefs.getPref(getActivityContext(), "direct_position", 3) == 0) {
                    processAd();
                }
            }
        }
    }

    /**
     * Same pattern as processAd but with the direct counter, and it passes isDirect true so a
     * shown ad resets that counter.
     */
    private void processDirectAd() {
        AdLogger.log(logTag, "processDirectAd");
        AdPrefs.incrementDirectAdCounter(getActivityContext());
        if (AdPrefs.isOnline(getActivityContext())) {
            if (AdPrefs.canShowDirectAd(getActivityContext())) {
                AdLogger.log(logTag, "canShowDirectAd");
                loadInterstitialAd(true);
            }
        }
    }


    /**
     * @param isDirect -true if direct ad laoding
     *                 main function for call interstitial ad
     */
    private void loadInterstitialAd(boolean isDirect) {
        // Chooses the interstitial network. Mode 3 uses only Facebook, mode 4 only Google, and an
        // empty id there falls to StartApp through showBackPressInterstitialAd. In modes 1 and 2,
        // when both ids are non-empty, "previous_load_add_data" alternates: true picks Facebook
        // and false picks Google. Example: the pref starts true, so Facebook is tried; showing it
        // sets false, so the next call tries Google; showing Google sets true again.
        try {
            AdLogger.log(logTag, "loadInterstitialAd");
            AdLogger.log(logTag, "loadInterstitialAd:ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "add_data", 1));
            AdLogger.log(logTag, "loadInterstitialAd:PREVIOUS_LOAD_ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "previous_load_add_data", true));
            // Modes 1 and 2 take the same steps here: alternate when both ids exist, otherwise use
            // whichever id is non-empty, and fall to StartApp when both are empty.
            if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) {
                //means google admob
                //* check google interstitial id
                if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                        //we have both, let's chose
                        if (AdPrefs.getPref(getActivityContext(), "previous_load_add_data", true)) {
                            //show facebook
                            loadFacebookInterstitialAd(isDirect);
                        } else {
                            //show google
                            loadGoogleInterstitialAd(isDirect);
                        }
                    } else {
                        loadGoogleInterstitialAd(isDirect);
                    }

                } else if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitialAd(isDirect);
                } else {
                    showBackPressInterstitialAd();
                }
            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) {
                //means facebook network
                if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                        //we have both, let's chose
                        if (AdPrefs.getPref(getActivityContext(), "previous_load_add_data", true)) {
                            //show facebook
                            loadFacebookInterstitialAd(isDirect);
                        } else {
                            //show google
                            loadGoogleInterstitialAd(isDirect);
                        }
                    } else {
                        loadGoogleInterstitialAd(isDirect);
                    }

                } else if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitialAd(isDirect);
                } else if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    loadGoogleInterstitialAd(isDirect);
                } else {
                    showBackPressInterstitialAd();
                }
            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3) {
                //means only facebook ad
                if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitialAd(isDirect);
                } else {
                    showBackPressInterstitialAd();
                }
            } else if (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4) {
                //means google admob only
                if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    loadGoogleInterstitialAd(isDirect);
                } else {
                    showBackPressInterstitialAd();
                }
            } else {
                showBackPressInterstitialAd();
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }


    /**
     * flag true shows the wait dialog and false dismisses it. The dialog is built once from
     * AdPrefs.getDialogContext and reused until a dismiss sets it to null.
     */
    private void showProgressDialog(boolean flag, boolean direct) {
        try {
            if (flag) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AdPrefs.getDialogContext(getActivityContext()));
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setTitle("");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }
                // A direct load shows the dialog only when "direct_add" is true; a normal load
                // shows it only when "show_progress" is true. A false pref just leaves the dialog
                // hidden, and the ad still loads.
                if (direct) {
                    //should we show progress or not
                    if (AdPrefs.getPref(getActivityContext(), "direct_add", true)) {
                        progressDialog.show();
                    }
                } else {
                    if (AdPrefs.getPref(getActivityContext(), "show_progress", true)) {
                        progressDialog.show();
                    }
                }

            } else {
                // A dialog that exists but is not showing is kept for reuse rather than set to
                // null; dismissing a dialog that is not showing does nothing.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    private void loadFacebookInterstitialAd(final boolean isDirect) {
        //clear previous if any
        if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
            // An interstitial still loaded from an earlier call is shown at once, with no progress
            // dialog and no new request.
            try {
                AdLogger.log(logTag, "loadFacebookInterstitialAd:interstitialAd already loaded");
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
            } catch (Exception e) {
                AdLogger.logException(e);
            }
            // Recording false makes the next choice in modes 1 and 2 go to Google when both ids
            // are present.
            AdPrefs.setPref(getActivityContext(), "previous_load_add_data", false);
            // Only direct ads reset the direct counter, so the next direct ad again waits for
            // canShowDirectAd.
            if (isDirect) {
                AdPrefs.resetDirectAdCounter(getActivityContext());
            }
            facebookInterstitial.show();
        } else {
            AdLogger.log(logTag, "loadFacebookInterstitialAd:interstitialAd new loaded");
            showProgressDialog(true, isDirect);
            // An old instance that never finished loading is destroyed before it is replaced, so
            // its listener cannot fire later and show a stale ad.
            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
            }
            facebookInterstitial = new InterstitialAd(this, AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID"));
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {
                    AdLogger.log(logTag, "loadFacebookInterstitialAd:onLoggingImpression");
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    AdLogger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    AdLogger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDismissed");
                    // Dismissal destroys and clears the instance, so the next call always starts a
                    // fresh load instead of finding a used ad.
                    showProgressDialog(false, isDirect);
                    if (facebookInterstitial != null) {
                        facebookInterstitial.destroy();
                        facebookInterstitial = null;
                    }

                }

                @Override
                public void onError(Ad ad, AdError error) {
                    try {
                        AdLogger.log(logTag, "loadFacebookInterstitialAd:onError" + error.getErrorMessage());
                        showProgressDialog(false, isDirect);
                        if (facebookInterstitial != null) {
                            facebookInterstitial.destroy();
                            facebookInterstitial = null;
                        }
                        AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Interstitial Failed To ReceiveAd");
                        AdLogger.log(logTag, "loadFacebookInterstitialAd:ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "add_data", 1));
                        AdLogger.log(logTag, "loadFacebookInterstitialAd:PREVIOUS_LOAD_ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "previous_load_add_data", true));
                        // Set to false even on failure, so the next call in modes 1 and 2 picks
                        // Google rather than failing on Facebook again.
                        AdPrefs.setPref(getActivityContext(), "previous_load_add_data", false);

                        // A Facebook failure tries Google only in modes 1 and 4. Mode 2 also
                        // alternates to Facebook, but its failure goes straight to StartApp, which
                        // bounds the chain. Example in mode 1: Facebook fails, Google is tried,
                        // and if Google fails its listener sees mode 1 and goes to StartApp.
                        if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4)) {
                            if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                                loadGoogleInterstitialAd(isDirect);
                            } else {
                                showBackPressInterstitialAd();
                            }
                        } else {
                            showBackPressInterstitialAd();
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        AdLogger.log(logTag, "loadFacebookInterstitialAd:onAdLoaded");
                        showProgressDialog(false, isDirect);
                        // The ad is shown as soon as it loads, so the user sees it right after the
                        // wait dialog closes; the isAdLoaded check guards against an instance
                        // already destroyed by another callback.
                        if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
                            try {
                                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
                            } catch (Exception ex) {
                                AdLogger.logException(ex);
                            }
                            AdLogger.log(logTag, "interstitialAd loaded");
                            AdPrefs.setPref(getActivityContext(), "previous_load_add_data", false);
                            if (isDirect) {
                                AdPrefs.resetDirectAdCounter(getActivityContext());
                            }
                            facebookInterstitial.show();
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        AdLogger.log(logTag, "loadFacebookInterstitialAd:onAdClicked");
                        showProgressDialog(false, isDirect);
                        AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Interstitial Add Clicked");
                        if (facebookInterstitial != null) {
                            facebookInterstitial.destroy();
                            facebookInterstitial = null;
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            });
            facebookInterstitial.loadAd();
        }
    }

    /**
     * @param isDirect - true if direct ad processing
     */
    private void loadGoogleInterstitialAd(final boolean isDirect) {
        AdLogger.log(logTag, "loadGoogleInterstitialAd");
        // Same shape as the Facebook loader: show a loaded instance at once, otherwise show the
        // wait dialog and start a new request whose listener shows the ad on load.
        if ((googleInterstitial != null) && googleInterstitial.isLoaded()) {
            AdLogger.log(logTag, "loadGoogleInterstitialAd:Ad Already Loaded");
            try {
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Interstitial Add Displayed");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
            // Recording true makes the next choice in modes 1 and 2 go to Facebook when both ids
            // are present.
            AdPrefs.setPref(getActivityContext(), "previous_load_add_data", true);
            if (isDirect) {
                AdPrefs.resetDirectAdCounter(getActivityContext());
            }
            googleInterstitial.show();
        } else {
            AdLogger.log(logTag, "loadGoogleInterstitialAd:Start Ad Loading");
            showProgressDialog(true, isDirect);
            // A new instance replaces the old one on every fresh load; the previous object is
            // simply dropped.
            googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            googleInterstitial.setAdUnitId(AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID"));
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdConfig.testDeviceIdOne)
                    .addTestDevice(AdConfig.testDeviceIdTwo)
                    .build();
            googleInterstitial.loadAd(adRequest);
            googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded");
                        showProgressDialog(false, isDirect);
                        if (googleInterstitial.isLoaded()) {
                            try {
                                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Interstitial Add Displayed");
                            } catch (Exception ex) {
                                AdLogger.logException(ex);
                            }
                            AdPrefs.setPref(getActivityContext(), "previous_load_add_data", true);
                            if (isDirect) {
                                AdPrefs.resetDirectAdCounter(getActivityContext());
                            }
                            AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded show");
                            googleInterstitial.show();
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    try {
                        AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdOpened");
                        // Opening the ad closes the wait dialog, even when onAdLoaded has already
                        // closed it.
                        showProgressDialog(false, isDirect);
                        AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Interstitial Add Clicked");
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdClosed");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdImpression");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try {
                        AdLogger.log(logTag, "loadGoogleInterstitialAd:onAdFailedToLoad >>" + i);
                        showProgressDialog(false, isDirect);
                        AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Interstitial Failed To ReceiveAd");
                        AdLogger.log(logTag, "loadGoogleInterstitialAd:ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "add_data", 1));
                        AdLogger.log(logTag, "loadGoogleInterstitialAd:PREVIOUS_LOAD_ADD_DATA:" + AdPrefs.getPref(getActivityContext(), "previous_load_add_data", true));

                        // A Google failure also records true, so the next choice in modes 1 and 2
                        // turns to Facebook.
                        AdPrefs.setPref(getActivityContext(), "previous_load_add_data", true);

                        // Falls back to Facebook only in modes 2 and 3; mode 1 or 4 goes to
                        // StartApp. Example in mode 2: Google fails, Facebook is tried, and if
                        // Facebook fails its listener sees mode 2, outside 1 and 4, and goes to
                        // StartApp.
                        if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
                            if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                                loadFacebookInterstitialAd(isDirect);
                            } else {
                                showBackPressInterstitialAd();
                            }
                        } else {
                            showBackPressInterstitialAd();
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }

                }
            });
        }
    }

    /**
     * Starts intent for a result on the given activity, showing a preloaded direct ad first when
     * one is due. With an ad shown, the intent starts only when the ad closes; otherwise it starts
     * at once. A null intent starts nothing. With "direct_add" false it takes the normal ad path
     * when the intent is null.
     */
    public void startActivityWithAd(Activity activity, Intent intent, int requestCode) {
        try {
            // When direct ads are off, a non-null intent is started straight away and no ad is
            // shown at all.
            if (!AdPrefs.getPref(getActivityContext(), "direct_add", true)) {
                //means sending back to calling class
                if (intent != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    processDirectOrNormalAd();
                }
            } else {
                //means showing ad.
                //check internet before general operations
                if (!AdPrefs.isOnline(getActivityContext())) {
                    //no internet try to send to calling class
                    if (intent != null) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } else {
                    //check if we are showing direct ad at backpress or on button press
                    if (AdPrefs.getPref(getActivityContext(), "direct_position", 3) != 0) {
                        //means showing on button press
                        //check the number of counter on the basis of ticker and send to calling
                        AdLogger.log(logTag, "processDirectAd: increment counter");
                        //showing the ad if ad if next ad
                        AdPrefs.incrementDirectAdCounter(getActivityContext());
                        // Reached after the counter has been incremented once for this call;
                        // canShowDirectAd decides from the new count.
                        if (AdPrefs.canShowDirectAd(getActivityContext())) {
                            // Stays true unless a preloaded ad is shown; in that case the preload
                            // and the intent start move into the close callback.
                            boolean needToPreLoadAd = true;
                            //means showing ad
                            if ((preLoadedGoogleInterstitial != null) && preLoadedGoogleInterstitial.isLoaded()) {
                                AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd Already Loaded");
                                //show pre loaded rerun
                                try {
                                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Loaded Displayed");
                                } catch (Exception ex) {
                                    AdLogger.logException(ex);
                                }
                                // The counter is reset as the ad is shown, so the next direct ad
                                // waits for the full threshold again.
                                AdPrefs.resetDirectAdCounter(getActivityContext());
                                preLoadedGoogleInterstitial.show();
                                // This listener takes the place of the one set at preload time and
                                // is attached right after show, so only its close callback starts
                                // the intent.
                                preLoadedGoogleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                                    @Override
                                    public void onAdLeftApplication() {
                                        super.onAdLeftApplication();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdLeftApplication");
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdImpression");
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        super.onAdClicked();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdClicked");
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int i) {
                                        super.onAdFailedToLoad(i);
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdFailedToLoad" + i);
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdLoaded");
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        super.onAdOpened();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdOpened");
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        AdLogger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdClosed");
                                        // Preloading again before starting the intent keeps a
                                        // fresh ad ready for the next due call.
                                        preLoadInterstitialAd();
                                        if (intent != null) {
                                            activity.startActivityForResult(intent, requestCode);
                                        }
                                    }
                                });
                                needToPreLoadAd = false;
                            } else if ((preLoadedFacebookInterstitial != null) && (preLoadedFacebookInterstitial.isAdLoaded())) {
                                AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd Already Loaded");
                                //show pre loaded rerun
                                try {
                                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Loaded Displayed");
                                } catch (Exception ex) {
                                    AdLogger.logException(ex);
                                }
                                AdPrefs.resetDirectAdCounter(getActivityContext());
                                preLoadedFacebookInterstitial.show();
                                // Takes the place of the preload listener, so the
                                // destroy-on-dismiss steps in preLoadFacebookInterstitialAd do not
                                // run for this show.
                                preLoadedFacebookInterstitial.setAdListener(new InterstitialAdListener() {
                                    @Override
                                    public void onInterstitialDisplayed(Ad ad) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onInterstitialDisplayed");
                                    }

                                    @Override
                                    public void onLoggingImpression(Ad ad) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onLoggingImpression");
                                    }

                                    @Override
                                    public void onAdClicked(Ad ad) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onAdClicked");
                                    }

                                    @Override
                                    public void onError(Ad ad, AdError adError) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onError" + adError.getErrorMessage());
                                    }

                                    @Override
                                    public void onAdLoaded(Ad ad) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onAdLoaded");
                                    }

                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        AdLogger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onInterstitialDismissed");
                                        preLoadInterstitialAd();
                                        if (intent != null) {
                                            activity.startActivityForResult(intent, requestCode);
                                        }
                                    }
                                });
                                needToPreLoadAd = false;
                            } else {
                                // An ad was due but none was ready, so the counter is bumped a
                                // second time in this call. Example: one call here raises it by
                                // two, once above and once on this line.
                                AdLogger.log(logTag, "processDirectAd: increment counter canshow ad but ad not loaded");
                                //ad not loaded means increment counter
                                AdPrefs.incrementDirectAdCounter(getActivityContext());
                            }
                            // Without a shown ad, the next preload starts and the intent runs
                            // right away, so the user is not held up waiting for an ad.
                            if (needToPreLoadAd) {
                                //load ad
                                preLoadInterstitialAd();
                                if (intent != null) {
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }
                        } else {
                            //send to calling class
                            if (intent != null) {
                                activity.startActivityForResult(intent, requestCode);
                            }
                        }
                    } else {
                        //send to calling class
                        if (intent != null) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Starts a preload only when direct ads are on, direct_position is nonzero and the device is
     * online, the same conditions under which startActivityWithAd can show a preloaded ad.
     */
    public void preloadDirectAd() {
        if (AdPrefs.getPref(getActivityContext(), "direct_add", true)) {
            if (AdPrefs.getPref(getActivityContext(), "direct_position", 3) != 0) {
                if (AdPrefs.isOnline(getActivityContext())) {
                    //load pre load ad
                    preLoadInterstitialAd();
                }
            }
        }
    }

    /**
     * Mode 2 or 3 preloads Facebook and mode 1 or 4 preloads Google; other modes preload nothing.
     * An existing preload is replaced only when it has not loaded, and for Google only when it is
     * not still loading, so a ready ad is never thrown away.
     */
    private void preLoadInterstitialAd() {
        try {
            AdLogger.log(logTag, "preLoadInterstitialAd");
            if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
                //load facebook
                if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    if ((preLoadedFacebookInterstitial != null) && !preLoadedFacebookInterstitial.isAdLoaded()) {
                        preLoadFacebookInterstitialAd();
                    } else if (preLoadedFacebookInterstitial == null) {
                        preLoadFacebookInterstitialAd();
                    }
                }
            } else if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4)) {
                //load google
                if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    if ((preLoadedGoogleInterstitial != null) && !preLoadedGoogleInterstitial.isLoaded() && !preLoadedGoogleInterstitial.isLoading()) {
                        preLoadGoogleInterstitialAd();
                    } else if (preLoadedGoogleInterstitial == null) {
                        preLoadGoogleInterstitialAd();
                    }
                }
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    public void showPreLoadedInterstitialAd() {
        // Shows whichever preloaded ad is ready, Google first. It neither resets counters nor
        // starts a new preload, and does nothing when neither is loaded.
        if ((preLoadedGoogleInterstitial != null) && preLoadedGoogleInterstitial.isLoaded()) {
            AdLogger.log(logTag, "checkForBackPressPreInterstitialAd: interstitialGooglePreLoadAd Already Loaded");
            //show pre loaded rerun
            try {
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Interstitial Add Loaded Displayed");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
            preLoadedGoogleInterstitial.show();
        } else if ((preLoadedFacebookInterstitial != null) && (preLoadedFacebookInterstitial.isAdLoaded())) {
            AdLogger.log(logTag, "checkForBackPressPreInterstitialAd: interstitialFacebookPreLoadAd Already Loaded");
            //show pre loaded rerun
            try {
                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Facebook", "Interstitial Add Loaded Displayed");
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
            preLoadedFacebookInterstitial.show();
        }
    }

    /**
     * Static, so the preloaded ad is shared by every instance of this class and its subclasses,
     * and survives moving from one screen to the next. It was created with the activity that
     * preloaded it.
     */
    private static InterstitialAd preLoadedFacebookInterstitial;

    private void preLoadFacebookInterstitialAd() {
        AdLogger.log(logTag, "interstitialFacebookPreLoadAd new load");
        // An earlier unloaded instance is destroyed first so its callbacks stop before the field
        // points to the new one.
        if (preLoadedFacebookInterstitial != null) {
            preLoadedFacebookInterstitial.destroy();
        }
        preLoadedFacebookInterstitial = new InterstitialAd(this, AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", ""));
        preLoadedFacebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                AdLogger.log(logTag, "interstitialFacebookPreLoadAd:onLoggingImpression");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                AdLogger.log(logTag, "interstitialFacebookPreLoadAd:onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                AdLogger.log(logTag, "interstitialFacebookPreLoadAd:onInterstitialDismissed");
                // After a show from showPreLoadedInterstitialAd the instance is destroyed and
                // cleared, so preLoadInterstitialAd sees null and loads a new one.
                if (preLoadedFacebookInterstitial != null) {
                    preLoadedFacebookInterstitial.destroy();
                    preLoadedFacebookInterstitial = null;
                }
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Closed");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }

            }

            @Override
            public void onError(Ad ad, AdError error) {
                try {
                    AdLogger.log(logTag, "interstitialFacebookPreLoadAd:onError" + error.getErrorMessage());
                    if (preLoadedFacebookInterstitial != null) {
                        preLoadedFacebookInterstitial.destroy();
                        preLoadedFacebookInterstitial = null;
                    }
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Failed To ReceiveAd");
                    // A failed Facebook preload tries Google only in modes 2 and 3, under the same
                    // loaded and loading guards as preLoadInterstitialAd. A Google preload failure
                    // in those modes does not come back here, so the chain ends.
                    if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
                        if (AdPrefs.getPref(getActivityContext(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                            if ((preLoadedGoogleInterstitial != null) && !preLoadedGoogleInterstitial.isLoaded() && !preLoadedGoogleInterstitial.isLoading()) {
                                preLoadGoogleInterstitialAd();
                            } else if (preLoadedGoogleInterstitial == null) {
                                preLoadGoogleInterstitialAd();
                            }
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    AdLogger.log(logTag, "interstitialFacebookPreLoadAd:new onAdLoaded");
                    if ((preLoadedFacebookInterstitial != null) && (preLoadedFacebookInterstitial.isAdLoaded())) {
                        try {
                            AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Displayed");
                        } catch (Exception ex) {
                            AdLogger.logException(ex);
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    AdLogger.log(logTag, "interstitialFacebookPreLoadAd:onAdClicked");
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Clicked");
                    if (preLoadedFacebookInterstitial != null) {
                        preLoadedFacebookInterstitial.destroy();
                        preLoadedFacebookInterstitial = null;
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        });
        preLoadedFacebookInterstitial.loadAd();
    }

    /**
     * Static like the Facebook preload, so a Google ad loaded on one screen can be shown from
     * another.
     */
    private static com.google.android.gms.ads.InterstitialAd preLoadedGoogleInterstitial;

    //pre load google ad methods
    private void preLoadGoogleInterstitialAd() {
        AdLogger.log(logTag, "interstitialGooglePreLoadAd New Load");
        // Built without any check on the old instance; callers such as preLoadInterstitialAd
        // decide whether a new load is needed.
        preLoadedGoogleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        preLoadedGoogleInterstitial.setAdUnitId(AdPrefs.getPref(getActivityContext(), "google_interstitial_id", ""));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdConfig.testDeviceIdOne)
                .addTestDevice(AdConfig.testDeviceIdTwo)
                .build();
        // The request is sent before the listener is set; the listener below only logs and handles
        // the Facebook fallback.
        preLoadedGoogleInterstitial.loadAd(adRequest);
        preLoadedGoogleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    AdLogger.log(logTag, "interstitialGooglePreLoadAd: New onAdLoaded");
                    if (preLoadedGoogleInterstitial.isLoaded()) {
                        try {
                            AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Displayed");
                        } catch (Exception ex) {
                            AdLogger.logException(ex);
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdOpened");
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Clicked");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }


            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                try {
                    AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdFailedToLoad" + i);
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Direct Ad Admob", "Interstitial Failed To ReceiveAd");
                    // The reverse fallback: a failed Google preload tries Facebook only in modes 1
                    // and 4, replacing a Facebook instance only if it is null or not loaded.
                    if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4)) {
                        if (AdPrefs.getPref(getActivityContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                            if ((preLoadedFacebookInterstitial != null) && !preLoadedFacebookInterstitial.isAdLoaded()) {
                                preLoadFacebookInterstitialAd();
                            } else if (preLoadedFacebookInterstitial == null) {
                                preLoadFacebookInterstitialAd();
                            }
                        }
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdOpened");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdLogger.log(logTag, "interstitialGooglePreLoadAd: onAdClosed");
            }
        });
    }

    /*******
     * ad show on back press
     */
    private void showBackPressInterstitialAd() {
        // The gap in days between the stored date and today chooses between a rewarded video and a
        // full-screen ad, but only for modes outside 1 to 4.
        String last_update = AdPrefs.getPref(getApplicationContext(), "last_user_update_data", AdConfig.DEFAULT_UPDATE_DATE);
        String current_update = AdPrefs.formatDate((new Date()).getTime(), "dd-MM-yyyy");

        // Both dates are turned from dd-MM-yyyy into yyyy-MM-dd before AdPrefs.daysBetween
        // compares them.
        String log_last_update = AdPrefs.convertDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd");
        String log_current_update = AdPrefs.convertDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd");
        final int day_different = AdPrefs.daysBetween(log_last_update, log_current_update);

        AdLogger.log(logTag, "last_update:" + last_update);
        AdLogger.log(logTag, "current_update:" + current_update);
        AdLogger.log(logTag, "day_different:" + day_different);

        // Modes 1 to 4 ignore the day gap. When AdConfig.shouldShowRewardedAd is true they load
        // the StartApp full-screen ad, and otherwise they hand over to startAppAd.onBackPressed.
        if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 2) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 3)) {
            //facebook only
            if (AdConfig.shouldShowRewardedAd(getActivityContext())) {
                loadStartAppFullScreenAd();
            } else {
                if (startAppAd != null) {
                    startAppAd.onBackPressed();
                }
            }
        } else if ((AdPrefs.getPref(getActivityContext(), "add_data", 1) == 1) || (AdPrefs.getPref(getActivityContext(), "add_data", 1) == 4)) {
            //google admob only
            if (AdConfig.shouldShowRewardedAd(getActivityContext())) {
                loadStartAppFullScreenAd();
            } else {
                if (startAppAd != null) {
                    startAppAd.onBackPressed();
                }
            }
        } else {
            //everything
            if (day_different >= 1) {
                // Example: the stored date is the day before today, the gap is 1, and the rewarded
                // video is loaded. Once it is received the stored date becomes today, so later
                // calls that day see a gap of 0 and get the full-screen ad.
                if (AdConfig.shouldShowRewardedAd(getActivityContext())) {
                    loadStartAppRewardedAd();
                } else {
                    if (startAppAd != null) {
                        startAppAd.onBackPressed();
                    }
                }

            } else {
                if (AdConfig.shouldShowRewardedAd(getActivityContext())) {
                    loadStartAppFullScreenAd();
                } else {
                    if (startAppAd != null) {
                        startAppAd.onBackPressed();
                    }
                }
            }
        }
    }

    //show start app Ad
    private void loadStartAppFullScreenAd() {
        // Uses the activity's shared startAppAd in AUTOMATIC mode and shows it as soon as it is
        // received, but only if isReady; a failure is logged and nothing else is tried.
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                //let's show
                if (startAppAd.isReady()) {
                    try {
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                                AdLogger.log(logTag, "loadStartAppFullScreenAd: adHidden");
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                AdLogger.log(logTag, "loadStartAppFullScreenAd: adDisplayed");
                                AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    AdLogger.log(logTag, "loadStartAppFullScreenAd: adClicked");
                                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Interstitial Add Clicked");
                                } catch (Exception ex) {
                                    AdLogger.logException(ex);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    AdLogger.log(logTag, "loadStartAppFullScreenAd: adNotDisplayed");
                                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                                } catch (Exception ex) {
                                    AdLogger.logException(ex);
                                }

                            }
                        });
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AdLogger.log(logTag, "loadStartAppFullScreenAd: onFailedToReceiveAd");
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        });
    }

    //show start app rewarded Ad
    private void loadStartAppRewardedAd() {
        // A separate StartAppAd instance is built for each rewarded request, so the video listener
        // and reward mode do not change the shared startAppAd used by the full-screen and
        // back-press paths.
        final StartAppAd rewardedAd = new StartAppAd(this);
        rewardedAd.setVideoListener(new VideoListener() {
            @Override
            public void onVideoCompleted() {
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Rewarded Add Clicked");
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        });

        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                //let's show
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Start App", "Rewarded Add Displayed");
                    // Today's date is stored when the ad is received, before showAd, so it counts
                    // as shown for the day gap even if the video never plays to the end.
                    String today = AdPrefs.formatDate((new Date()).getTime(), "dd-MM-yyyy");
                    AdPrefs.setPref(getApplicationContext(), "last_user_update_data", "" + today);
                    rewardedAd.showAd();
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Admob", "Rewarded Failed To ReceiveAd");
                    // A failed rewarded video falls back to the StartApp full-screen ad, whose own
                    // failure ends the chain.
                    loadStartAppFullScreenAd();
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        });
    }

    /*** Get required permissions to save file *****
     *
     * @param id    - request code for the permission result
     */
    @TargetApi(16)
    public void requestStoragePermission(int id) {
        // The "firstTimePermission" pref tells the first ever request apart from a later one where
        // the system gives no rationale, which is how "don't ask again" looks.
        boolean firstTime = AdPrefs.getPref(getActivityContext(), "firstTimePermission", true);
        // Order of cases: a rationale for write asks again for write only, a rationale for read
        // asks again for read only, the first ever call asks for both and records that it has run,
        // and any other case opens the settings dialog. Example: on a fresh install neither
        // rationale is shown and firstTime is true, so both are requested together.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // User has denied from permission dialog
            ActivityCompat.requestPermissions(getActivityContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    id);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // User has denied from permission dialog
            ActivityCompat.requestPermissions(getActivityContext(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    id);
        } else if (firstTime) {
            // User has not seen this permission dialog yet
            AdPrefs.setPref(getActivityContext(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(getActivityContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    id);
        } else {
            //previous permission has been denied.. let's take to settings
            permissionHelper.showSettingsDialog(getActivityContext());
        }
    }

    public boolean hasStoragePermission() {
        boolean flag = true;
        // Below API level 23 storage permissions are granted at install time, so the method
        // returns true without checking; from 23 up both write and read must be granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            } else if (ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            }
        }
        return flag;
    }
}
