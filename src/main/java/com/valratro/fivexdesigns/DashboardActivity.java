/*
 * Places DashboardFragment in dashboard_container on the first create only, and openImageDetail
 * swaps in ImageDetailsFragment on the back stack. The public page and image hooks call
 * BaseAdActivity's ad methods: changes call processAd, and a loaded page or shown image calls
 * showRotatingBanner. Edit photo runs from the permission request to an ACTION_GET_CONTENT picker,
 * then PathUtils resolves the file path, and startActivityWithAd opens MainActivity with it as
 * "image_uri". Premium runs through BillingStandIn, and its outcome is shown in an alert.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fivex.cutpaste.photoeditor.R;
import com.valratro.billing.BillingStandIn;
import com.valratro.gaudesigns.dashboard.DashboardFragment;
import com.valratro.gaudesigns.dashboard.ImageDetailsFragment;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.Constants;
import com.valratro.gaudesigns.util.PathUtils;

/**
 * The launcher: the wallpaper gallery (grid, then one image full size), its ad hooks, the premium
 * purchase, and the Edit-photo start into the editor.
 */
public class DashboardActivity extends BaseAdActivity {

    /**
     * The request codes let onActivityResult tell the picker's result apart from others.
     */
    private static final int PICK_PHOTO_REQUEST = 104;
    private static final int EDITOR_REQUEST = 105;

    private String logTag = "DashboardActivity";
    private AlertHelper alertHelper = new AlertHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        findViewById(R.id.btn_edit_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage is asked for first; the pick then follows in onRequestPermissionsResult.
                if (hasStoragePermission()) {
                    pickPhoto();
                } else {
                    requestStoragePermission(Constants.PERMISSION_PICK_PHOTO);
                }
            }
        });

        // A recreated activity already has its restored fragment, so replacing it again would
        // discard its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dashboard_container, new DashboardFragment())
                    .commit();
        }
        loadInitialAd();
        preloadDirectAd();
    }

    /**
     * Shows one image full size; back returns to the grid.
     */
    public void openImageDetail(String start, String total, String json) {
        // The detail fragment gets its arguments under the keys "start", "total" and "Category".
        Bundle args = new Bundle();
        args.putString("start", start);
        args.putString("total", total);
        args.putString("Category", json);
        ImageDetailsFragment fragment = new ImageDetailsFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dashboard_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void onPageChanged() {
        processAd();
    }

    public void onImageChanged() {
        processAd();
    }

    public void onPageLoaded() {
        showRotatingBanner();
    }

    public void onImageShown() {
        showRotatingBanner();
    }

    public boolean isPremiumUser() {
        return BillingStandIn.isPurchased();
    }

    /**
     * PREMIUM_SCREEN starts the purchase of the premium upgrade and tells the user how it ended.
     */
    public void openScreen(int screen) {
        if (screen == Constants.PREMIUM_SCREEN) {
            BillingStandIn.launchPurchase(new BillingStandIn.PurchaseListener() {
                @Override
                public void onPurchaseFinished(boolean purchased) {
                    // The purchase result can arrive after the activity has started finishing; no
                    // alert is shown then.
                    if (isFinishing()) {
                        return;
                    }
                    alertHelper.showAlert(getActivityContext(), getString(R.string.title_premium),
                            getString(purchased ? R.string.msg_premium_purchased : R.string.msg_premium_not_purchased), true);
                }
            });
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens only if the permission is now held; a denial does nothing.
        if (requestCode == Constants.PERMISSION_PICK_PHOTO && hasStoragePermission()) {
            pickPhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO_REQUEST) {
            // A cancelled pick, or a result without a URI, is ignored silently.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String path = PathUtils.getPath(this, data.getData());
                AdLogger.log(logTag, "picked:" + path);
                // The resolved path must name an existing file; a null or missing path shows a
                // message instead of opening the editor.
                if (path != null && new java.io.File(path).isFile()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("image_uri", path);
                    startActivityWithAd(this, intent, EDITOR_REQUEST);
                } else {
                    alertHelper.showMessage(this, getString(R.string.msg_picture_not_exist_in_memory_card));
                }
            }
        } else if (requestCode == Constants.CHOOSER_REQUEST_CODE) {
            processAd();
        }
    }
}
