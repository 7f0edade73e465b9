package com.valratro.gaudesigns.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.progressview.ProgressView;
import com.fivex.cutpaste.photoeditor.R;
import com.valratro.fivexdesigns.DashboardActivity;
import com.valratro.fivexdesigns.MyApplication;
import com.valratro.gaudesigns.analytics.Analytics;
import com.valratro.gaudesigns.api.ApiHelper;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.header.Header;
import com.valratro.gaudesigns.http.HttpClient;
import com.valratro.gaudesigns.http.RequestParams;
import com.valratro.gaudesigns.http.ResponseHandler;
import com.valratro.gaudesigns.imagefailure.FailReason;
import com.valratro.gaudesigns.imagelistener.ImageLoadListener;
import com.valratro.gaudesigns.imageloader.ImageLoader;
import com.valratro.gaudesigns.json.JsonConverter;
import com.valratro.gaudesigns.storage.ImageHistoryStore;
import com.valratro.gaudesigns.types.TypeReference;
import com.valratro.gaudesigns.util.AppUtils;
import com.valratro.gaudesigns.util.Logger;
import com.valratro.gaudesigns.util.ScreenUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This fragment shows a page of four images with next and previous buttons and a text view
 * for the current page number
 */
public class DashboardFragment extends l {

    ImageLoader imageLoader;
    ProgressView progressView;
    private String logTag = getClass().getSimpleName();
    private AlertHelper alertHelper = new AlertHelper();

    private TextView pageText;


    private FrameLayout nextButton, previousButton;
    private ImageView image1, image2, image3, image4;
    private TextView noMediaText;

    private ProgressBar progress1, progress2, progress3, progress4;

    private int pageSize = 6;
    private int currentPage = 0;
    private int totalCount = 0;
    private int thumbSize = 720; /*Used to display image of corresponding screen density*/

    private ArrayList<ImageData> imageList = new ArrayList<>();//This list variable save the
    // previous list and not load page from server if it is already present on list
    private HttpClient currentRequest;


    @Override
    public void a(Bundle icicle) {
        // Order matters here. totalCount and the saved history are loaded first and written to
        // application memory, and then restoreImages reads them back into this fragment.
        super.a(icicle);
        Analytics.trackScreen(h(), "Dashboard");
        // Replaces the default 720 with a size based on the screen before any image URL is built.
        thumbSize = ScreenUtils.getThumbSize((Context) h());
        initImageLoader();
        ImageHistoryStore historyStore = new ImageHistoryStore(h());
        totalCount = AppUtils.getInt(h(), "TOTAL_COUNT", Integer.valueOf(0));
        imageList.clear();
        imageList.addAll(historyStore.getImages());
        cacheImages(h(), imageList, totalCount);
        restoreImages(h());
    }

    /**
     * If getInstance throws, imageLoader stays null and every later call to it lands in the catch
     * blocks.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    @Override
    public View a(LayoutInflater paramLayoutInflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View localView = paramLayoutInflater.inflate(R.layout.fragment_dashboard, container,
                false);
        // A failure while binding is only logged, so the view is still returned, possibly with
        // some fields unset.
        try {
            bindViews(localView);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return localView;
    }


    private void bindViews(View v) {
        pageText = (TextView) v.findViewById(R.id.txt_page);
        pageText.setVisibility(View.INVISIBLE);

        noMediaText = (TextView) v.findViewById(R.id.imgNoMedia);
        noMediaText.setBackgroundResource(R.drawable.bg_launcher);
        noMediaText.setText(R.string.no_service_available);
        noMediaText.setVisibility(View.GONE);

        nextButton = (FrameLayout) v.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(navClickListener);
        previousButton = (FrameLayout) v.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(navClickListener);

        image1 = (ImageView) v.findViewById(R.id.image01);
        image1.setOnClickListener(imageClickListener);
        image2 = (ImageView) v.findViewById(R.id.image02);
        image2.setOnClickListener(imageClickListener);
        image3 = (ImageView) v.findViewById(R.id.image03);
        image3.setOnClickListener(imageClickListener);
        image4 = (ImageView) v.findViewById(R.id.image04);
        image4.setOnClickListener(imageClickListener);

        progress1 = (ProgressBar) v.findViewById(R.id.progressBar01);
        progress1.setVisibility(View.GONE);
        progress2 = (ProgressBar) v.findViewById(R.id.progressBar02);
        progress2.setVisibility(View.GONE);
        progress3 = (ProgressBar) v.findViewById(R.id.progressBar03);
        progress3.setVisibility(View.GONE);
        progress4 = (ProgressBar) v.findViewById(R.id.progressBar04);
        progress4.setVisibility(View.GONE);
        // Runs last because loadPage clears and fills the image views bound above. Direction -2
        // matches none of loadPage's cases, so currentPage stays as it is and the current page is
        // shown again.
        loadPage(-2);
    }




	/*
     * exceuted when user clicks any one image
	 */

    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // The tag is cleared in clearImages and set only in showImages, so a slot without an
            // image does not open anything.
            ImageData imgData = (ImageData) v.getTag();
            if (imgData != null) {
                // Converts the tapped slot into an index across all pages. For example, page 1
                // slot three gives 1 * 6 + 2 = 8.
                int pageNumber = currentPage * pageSize;
                if (v == image1)
                    pageNumber += 0;
                else if (v == image2)
                    pageNumber += 1;
                else if (v == image3)
                    pageNumber += 2;
                else if (v == image4)
                    pageNumber += 3;

                openImage(imgData, pageNumber);

            } else
                Logger.log(logTag, "No photo");
        }
    };

    private void openImage(ImageData imgData, int pageNumber) {

        try {
            JsonConverter gson = new JsonConverter
                    ();
            String json = gson.toJson(imgData);//convert image object to json
            // string
            Logger.log(logTag, "Category::" + json);

            if (h() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) h();
                if (dashboardActivity != null) {
                    dashboardActivity.openImageDetail("" + pageNumber, "" + totalCount,
                            json);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /*
     * Excueted when user clicks next and previous button clicked. load page
     * according to the next or previous
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (totalCount != 0) {
                Logger.log(logTag, "page number:" + totalCount / pageSize);
                if (v == nextButton) {
                    // Next stays enabled until currentPage reaches totalCount / pageSize. For
                    // example, a totalCount of 20 allows pages 0 to 3.
                    if (currentPage != (totalCount / pageSize)) {
                        loadPage(1);
                        if (h() instanceof DashboardActivity) {
                            DashboardActivity dashboardActivity = (DashboardActivity) h();
                            if (dashboardActivity != null) {
                                dashboardActivity.onPageChanged();
                            }
                        }
                    }
                } else if (v == previousButton) {
                    if (currentPage != 0) {
                        loadPage(-1);
                        if (h() instanceof DashboardActivity) {
                            DashboardActivity dashboardActivity = (DashboardActivity) h();
                            if (dashboardActivity != null) {
                                dashboardActivity.onPageChanged();
                            }
                        }
                    }
                }
            } else {
                Logger.log(logTag, "total page is " + totalCount);
                loadPage(0);
            }
        }
    };


    /**
     * The ProgressView is created only once and reused for later requests. Dismissing it before it
     * exists does nothing.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null)
                    progressView = new ProgressView(h
                            ());
                progressView.setColor(com.fivex.cutpaste.photoeditor.R.color.progress_loader);
                progressView.run();
            } else {
                if (progressView != null)
                    progressView.dismiss();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


	/*
	 * API service call to get page data according to page number and page count
	 */

    public void loadPage(int direction) {
        try {
            clearImages();
            if (direction == 1)
                currentPage++;
            else if (direction == -1)
                currentPage--;
            else if (direction == 0)
                currentPage = 0;

            // This is the end of the current page in imageList. For example, with currentPage 2
            // and pageSize 6 it is 18, so a list that already holds 18 or more items is shown
            // without a request.
            int nxtPglimit = currentPage * pageSize + pageSize;//get next page limit
            if (imageList.size() >= nxtPglimit) {//if image size which is retrieved from web service (or saved on file) is greater than or equal to next page image count then load page without accessing web service
                showImages();

                if (h() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) h();
                    if (dashboardActivity != null) {
                        dashboardActivity.onPageLoaded();
                    }
                }
            } else if (totalCount != 0 && totalCount == imageList.size()) {
                showImages();
                if (h() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) h();
                    if (dashboardActivity != null) {
                        dashboardActivity.onPageLoaded();
                    }
                }
            } else {
                if (AppUtils.isNetworkAvailable((Context) h
                        ())) {
                    // call service;
                    RequestParams objRequestParam = ApiHelper.buildPageParams(h(), "" + String
                                    .valueOf(pageSize * currentPage), "" + String.valueOf
                                    (pageSize));

                    // Any earlier request is cancelled before a new one is sent, so only the
                    // newest PageLoadCallback updates currentPage and imageList.
                    if (currentRequest != null)
                        currentRequest.cancelRequests(h(), true);

                    currentRequest = new HttpClient();
                    AppUtils.setupClient(h(), currentRequest, true);
                    currentRequest.sendRequest(h(), ApiHelper.getImagesUrl(h()), objRequestParam, new
                            PageLoadCallback(direction));
                } else {
                    alertHelper.showDialog(h(), a(R.string.title_connection), a(R.string
                            .msg_connection_not_available), false);
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /*
     * store the image list in application memory
     */
    public void cacheImages(Context context, ArrayList<ImageData> images, int totalCount) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.setImageList(images);
            application.setTotalCount(totalCount);
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /*
    * retrieve the image list from application memory
    */
    public void restoreImages(Context context) {
        try {
            MyApplication appication = (MyApplication) context.getApplicationContext();
            imageList.clear();
            imageList.addAll(appication.getImageList());
            totalCount = appication.getTotalCount();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Handles the response of the image page request
     */
    private class PageLoadCallback extends ResponseHandler {
        private int direction;

        PageLoadCallback(int direction) {
            this.direction = direction;
        }

        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[]
                responseBody) {
            try {
                String result = new String(responseBody, "UTF-8");
                if (result.length() > 0) {
                    Logger.log(logTag, "getImages response:" + result);
                    Type type = new TypeReference<Category>() {
                    }.getType();
                    JsonConverter gson = new JsonConverter
                            ();
                    Category mainCategory = (Category) gson.fromJson(result, type);

                    // Status code 0 means the server has no media for this page. The notice is
                    // shown and currentPage goes back to the page it was on before loadPage
                    // changed it.
                    if (mainCategory != null && mainCategory.statuscode == 0) {
                        /*
                             * undo the page change made in loadPage
                             */
                        if (noMediaText.getVisibility() == View.GONE)
                            noMediaText.setVisibility(View.VISIBLE);
                        if (direction == 1)
                            currentPage--;
                        else if (direction == -1)
                            currentPage++;
                        else if (direction == 0)
                            currentPage = 0;

                    } else if (mainCategory != null && mainCategory.statuscode == 1 && mainCategory
                            .imageData != null && !mainCategory.imageData.isEmpty()) {
                        if (noMediaText.getVisibility() == View.VISIBLE)
                            noMediaText.setVisibility(View.GONE);
                        // total_count is parsed with Integer.valueOf, so a non-numeric value
                        // throws and is only logged by the catch below. It is also saved under
                        // "TOTAL_COUNT" so the next onCreate starts with this count.
                        totalCount = Integer.valueOf(mainCategory.total_count);
                        AppUtils.putInt(DashboardFragment.this.h(), "TOTAL_COUNT", Integer.valueOf(totalCount));
                        //save images  in current page to global array
                        for (int i = 0; i < mainCategory.imageData.size(); i++) {
                            imageList.add(mainCategory.imageData.get(i));
                        }
                        // Writes the grown list to application memory and then reloads imageList
                        // from there, so the fragment and the application hold the same contents.
                        cacheImages(DashboardFragment.this.h(), imageList, totalCount);
                        restoreImages(DashboardFragment.this.h());
                        showImages();

                    } else {
                        if (noMediaText.getVisibility() == View.VISIBLE)
                            noMediaText.setVisibility(View.GONE);
                        if (direction == 1)
                            currentPage--;
                        else if (direction == -1)
                            currentPage++;
                        else if (direction == 0)
                            currentPage = 0;
                        alertHelper.showMessage(DashboardFragment.this.h(), DashboardFragment.this.a
                                (R.string.msg_no_images_found));
                    }
                } else {
                    if (direction == 1)
                        currentPage--;
                    else if (direction == -1)
                        currentPage++;
                    else if (direction == 0)
                        currentPage = 0;

                    alertHelper.showMessage(DashboardFragment.this.h(), DashboardFragment.this.a(R
                            .string.msg_no_images_found));
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            showProgress(false);

            // This runs after both success and failure, so the activity hears onPageLoaded once
            // for every request that completes.
            if (DashboardFragment.this.h() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) DashboardFragment.this.h();
                if (dashboardActivity != null) {
                    dashboardActivity.onPageLoaded();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[]
                responseBody, Throwable error) {
            try {
                // Reverses the page change made in loadPage. Direction -2 changed nothing, so
                // nothing is reversed for it.
                if (direction == 1)
                    currentPage--;
                else if (direction == -1)
                    currentPage++;
                else if (direction == 0)
                    currentPage = 0;

                Logger.log(logTag, "error:" + error.getMessage());
                showProgress(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void showImages() {

        if (imageList.size() > 0) {
            pageText.setText("" + (currentPage + 1));
            // This is the index of the first item on the page. Each slot is filled only if the
            // list reaches that far, so slots on a short last page stay blank.
            int position = pageSize * currentPage;
            if (imageList.size() > position) {
                image1.setTag(imageList.get(position));
                imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position), thumbSize), image1, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress1Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress1Visible(false);
                        // On failure the image is loaded one more time without a listener. That
                        // second attempt cannot start yet another retry and does not show the
                        // progress bar.
                        imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position), thumbSize), image1);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress1Visible(false);
                        try {
                            // The tag is read again when loading finishes. If clearImages already
                            // reset it for a new page, nothing is saved to history.
                            ImageData imgData = (ImageData) image1.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (h()).saveImage(h(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress1Visible(false);
                    }
                });
            }
            if (imageList.size() > position + 1) {
                image2.setTag(imageList.get(position + 1));
                imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 1), thumbSize), image2, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress2Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress2Visible(false);
                        imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 1), thumbSize), image2);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress2Visible(false);
                        try {
                            ImageData imgData = (ImageData) image2.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (h()).saveImage(h(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress2Visible(false);
                    }
                });
            }
            if (imageList.size() > position + 2) {
                image3.setTag(imageList.get(position + 2));
                imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 2), thumbSize), image3, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress3Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress3Visible(false);
                        imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 2), thumbSize), image3);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress3Visible(false);
                        try {
                            ImageData imgData = (ImageData) image3.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (h()).saveImage(h(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress3Visible(false);
                    }
                });
            }
            if (imageList.size() > position + 3) {
                image4.setTag(imageList.get(position + 3));
                imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 3), thumbSize), image4, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress4Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress4Visible(false);
                        imageLoader.displayImage(ApiHelper.getImageUrl(h(), imageList.get(position + 3), thumbSize), image4);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress4Visible(false);
                        try {
                            ImageData imgData = (ImageData) image4.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (h()).saveImage(h(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress4Visible(false);
                    }
                });
            }
        } else {
            alertHelper.showMessage(h(), a(R.string
                    .msg_no_images_found));
        }
    }

    /**
     * Cancelling each display keeps late loads from the previous page out of the slots. Progress
     * bars are hidden because cancelled loads may not hide them.
     */
    private void clearImages() {
        try {
            image1.invalidate();
            image1.setImageResource(R.drawable.transperent_full);
            image1.setTag(null);
            imageLoader.cancelDisplay(image1);

            image2.invalidate();
            image2.setImageResource(R.drawable.transperent_full);
            image2.setTag(null);
            imageLoader.cancelDisplay(image2);

            image3.invalidate();
            image3.setImageResource(R.drawable.transperent_full);
            image3.setTag(null);
            imageLoader.cancelDisplay(image3);

            image4.invalidate();
            image4.setImageResource(R.drawable.transperent_full);
            image4.setTag(null);
            imageLoader.cancelDisplay(image4);

            setProgress1Visible(false);
            setProgress2Visible(false);
            setProgress3Visible(false);
            setProgress4Visible(false);

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    public void setProgress1Visible(boolean isVisible) {
        if (isVisible) {
            progress1.setVisibility(View.VISIBLE);
        } else {
            progress1.setVisibility(View.GONE);
        }
    }

    public void setProgress2Visible(boolean isVisible) {
        if (isVisible) {
            progress2.setVisibility(View.VISIBLE);
        } else {
            progress2.setVisibility(View.GONE);
        }
    }

    public void setProgress3Visible(boolean isVisible) {
        if (isVisible) {
            progress3.setVisibility(View.VISIBLE);
        } else {
            progress3.setVisibility(View.GONE);
        }
    }

    public void setProgress4Visible(boolean isVisible) {
        if (isVisible) {
            progress4.setVisibility(View.VISIBLE);
        } else {
            progress4.setVisibility(View.GONE);
        }
    }

}
