/*
 * Shows images four to a page in a fragment, lets the user page through them with next and
 * previous controls, and hands a tapped image to the hosting activity. imageList holds the images
 * known so far in page order, and totalCount holds the server's total. Both are seeded on creation
 * from ImageHistoryStore and the TOTAL_COUNT preference, then mirrored through the application
 * object. loadPage first moves currentPage, then either shows the page from imageList or posts a
 * request for it; the request's callback appends the returned images or moves the page index back.
 * showImages binds the current page's four slots, and each image that finishes loading is saved to
 * ImageHistoryStore.
 */
package com.valratro.gaudesigns.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valratro.gaudesigns.analytics.AnalyticsTracker;
import com.valratro.gaudesigns.api.ImageUrlBuilder;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.storage.ImageHistoryStore;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This fragment shows a page of four images with next and previous buttons and a text view
 * for the current page number
 */
public class DashboardFragment extends Fragment {

    /**
     * Shared loader instance taken in initImageLoader; every slot's display and cancel calls go
     * through it.
     */
    ImageLoader imageLoader;
    /**
     * Created by showProgress on the first request and reused for later ones.
     */
    ProgressView progressView;
    private String logTag = getClass().getSimpleName();
    private AlertHelper alertHelper = new AlertHelper();

    /**
     * Shows the one-based page number; showImages writes currentPage + 1 into it.
     */
    private TextView pageText;


    /**
     * Both buttons share navClickListener, which tells them apart by comparing the clicked view
     * with these fields.
     */
    private FrameLayout nextButton, previousButton;
    /**
     * The four slots of one page, in order; each carries its ImageData as the view tag, or null
     * while the slot is empty.
     */
    private ImageView image1, image2, image3, image4;
    /**
     * Made visible when the server answers with status code 0, and hidden again on any other
     * parsed answer.
     */
    private TextView noMediaText;

    /**
     * One spinner per slot, visible only while that slot's image is loading.
     */
    private ProgressBar progress1, progress2, progress3, progress4;

    /**
     * Page size used by the paging arithmetic and the request values, while showImages and
     * imageClickListener are written for exactly four slots.
     */
    private int pageSize = 4;
    /**
     * Zero-based page index; loadPage changes it before the page data is known, and
     * PageLoadCallback reverses the change when a request brings no images.
     */
    private int currentPage = 0;
    /**
     * Total number of images reported by the server, 0 while unknown; with 0, both navigation
     * buttons restart at page 0 instead of paging.
     */
    private int totalCount = 0;
    /**
     * Replaced in onCreate by AdConfig.getThumbSize and passed to getScaledImageUrl for every
     * slot.
     */
    private int thumbSize = 720; /*Used to display image of corresponding screen density*/

    /**
     * Index i holds image i across all pages, so page p occupies positions p * pageSize up to p *
     * pageSize + pageSize - 1.
     */
    private ArrayList<ImageData> imageList = new ArrayList<>();//This list variable save the
    // previous list and not load page from server if it is already present on list
    private AsyncHttpClient currentRequest;


    /**
     * Prepares the paging state before any view exists, so that the first loadPage call from
     * bindViews can serve pages from memory when enough images are already known.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AnalyticsTracker.trackScreen(getActivity(), "Dashboard");
        // Must be set before showImages runs, since every image URL is built with it.
        thumbSize = AdConfig.getThumbSize(getActivity());
        initImageLoader();
        ImageHistoryStore historyStore = new ImageHistoryStore(getActivity());
        totalCount = AdPrefs.getPref(getActivity(), "TOTAL_COUNT", Integer.valueOf(0));
        imageList.clear();
        imageList.addAll(historyStore.getImages());
        // The list and total are pushed to the application object and then read back, so imageList
        // and totalCount end up as whatever the application returns.
        cacheImages(getActivity(), imageList, totalCount);
        restoreImages(getActivity());
    }

    /**
     * Takes the ImageLoader singleton; an exception here is only logged.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AdLogger.logException(e);
        }

    }

    /**
     * Inflates the dashboard layout and wires it; bindViews also starts the first page load, so an
     * exception there is logged and the view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View localView = paramLayoutInflater.inflate(R.layout.fragment_dashboard, container,
                false);
        try {
            bindViews(localView);
        } catch (Exception e) {
            AdLogger.logException(e);
        }
        return localView;
    }


    private void bindViews(View v) {
        pageText = (TextView) v.findViewById(R.id.txt_page);
        // INVISIBLE keeps the page label's space in the layout while hiding it.
        pageText.setVisibility(View.INVISIBLE);

        noMediaText = (TextView) v.findViewById(R.id.imgNoMedia);
        noMediaText.setBackgroundResource(R.drawable.bg_launcher);
        noMediaText.setText(R.string.no_service_available);
        // Stays hidden until an answer with status code 0 arrives.
        noMediaText.setVisibility(View.GONE);

        nextButton = (FrameLayout) v.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(navClickListener);
        previousButton = (FrameLayout) v.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(navClickListener);

        image1 = (ImageView) v.findViewById(R.id.image01);
        // All four slots share imageClickListener, which reads the tapped view's tag.
        image1.setOnClickListener(imageClickListener);
        image2 = (ImageView) v.findViewById(R.id.image02);
        image2.setOnClickListener(imageClickListener);
        image3 = (ImageView) v.findViewById(R.id.image03);
        image3.setOnClickListener(imageClickListener);
        image4 = (ImageView) v.findViewById(R.id.image04);
        image4.setOnClickListener(imageClickListener);

        progress1 = (ProgressBar) v.findViewById(R.id.progressBar01);
        // Spinners start hidden; the loading listeners in showImages and clearImages toggle them.
        progress1.setVisibility(View.GONE);
        progress2 = (ProgressBar) v.findViewById(R.id.progressBar02);
        progress2.setVisibility(View.GONE);
        progress3 = (ProgressBar) v.findViewById(R.id.progressBar03);
        progress3.setVisibility(View.GONE);
        progress4 = (ProgressBar) v.findViewById(R.id.progressBar04);
        progress4.setVisibility(View.GONE);
        // Direction -2 matches none of loadPage's branches, so currentPage is kept: page 0 on
        // first creation, or the page the fragment was already on when its view is recreated.
        loadPage(-2);
    }




	/*
     * exceuted when user clicks any one image
	 */

    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            ImageData imgData = (ImageData) v.getTag();
            // A null tag means clearImages emptied the slot or the page has fewer images than
            // slots, so the tap is only logged.
            if (imgData != null) {
                // Converts the tapped slot into an index across all pages. For example, page 1
                // slot three gives 1 * 4 + 2 = 6.
                int pageNumber = currentPage * pageSize;
                // Slots are matched by identity against the four image fields; any other view adds
                // nothing to the base index.
                if (v == image1)
                    pageNumber += 0;
                else if (v == image2)
                    pageNumber += 1;
                else if (v == image3)
                    pageNumber += 2;
                else if (v == image4)
                    pageNumber += 3;

                // pageNumber is an absolute index into imageList here, not a page index.
                openImage(imgData, pageNumber);

            } else
                AdLogger.log(logTag, "No photo");
        }
    };

    /**
     * Serialises the image with Gson and passes the absolute index, totalCount and the JSON to
     * DashboardActivity.openImageDetail, all as strings; with any other host activity nothing
     * opens, and exceptions are only logged.
     */
    private void openImage(ImageData imgData, int pageNumber) {

        try {
            Gson gson = new Gson
                    ();
            String json = gson.toJson(imgData);//convert image object to json
            // string
            AdLogger.log(logTag, "Category::" + json);

            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                if (dashboardActivity != null) {
                    dashboardActivity.openImageDetail("" + pageNumber, "" + totalCount,
                            json);
                }
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /*
     * Excueted when user clicks next and previous button clicked. load page
     * according to the next or previous
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Paging needs a known total; with totalCount 0, either button calls loadPage(0),
            // which shows page 0 from memory or requests it.
            if (totalCount != 0) {
                AdLogger.log(logTag, "page number:" + totalCount / pageSize);
                if (v == nextButton) {
                    // Next stays enabled on every page but the last one. For
                    // example, a totalCount of 20 allows pages 0 to 4.
                    if (currentPage < (totalCount - 1) / pageSize) {
                        // loadPage has already moved currentPage when onPageChanged runs, but a
                        // page that must be fetched is still loading and may be moved back later
                        // by PageLoadCallback.
                        loadPage(1);
                        if (getActivity() instanceof DashboardActivity) {
                            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                            if (dashboardActivity != null) {
                                dashboardActivity.onPageChanged();
                            }
                        }
                    }
                } else if (v == previousButton) {
                    // Page 0 is the first page, so previous does nothing there.
                    if (currentPage != 0) {
                        loadPage(-1);
                        if (getActivity() instanceof DashboardActivity) {
                            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                            if (dashboardActivity != null) {
                                dashboardActivity.onPageChanged();
                            }
                        }
                    }
                }
            } else {
                AdLogger.log(logTag, "total page is " + totalCount);
                loadPage(0);
            }
        }
    };


    /**
     * Shows or hides the shared ProgressView; hiding before any show does nothing because the view
     * does not exist yet.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null)
                    progressView = new ProgressView(getActivity
                            ());
                progressView.setColor(R.color.progress_loader);
                progressView.run();
            } else {
                if (progressView != null)
                    progressView.dismiss();
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }


	/*
	 * API service call to get page data according to page number and page count
	 */

    public void loadPage(int direction) {
        // Direction 1 moves forward, -1 moves back, 0 jumps to page 0, and any other value keeps
        // currentPage; clearImages runs first so the old images never show under the new page
        // number.
        try {
            clearImages();
            if (direction == 1)
                currentPage++;
            else if (direction == -1)
                currentPage--;
            else if (direction == 0)
                currentPage = 0;

            // This is the end of the current page in imageList. For example, with currentPage 2
            // and pageSize 4 it is 12, so a list that already holds 12 or more items is shown
            // without a request.
            int nxtPglimit = currentPage * pageSize + pageSize;//get next page limit
            if (imageList.size() >= nxtPglimit) {//if image size which is retrieved from web service (or saved on file) is greater than or equal to next page image count then load page without accessing web service
                showImages();

                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                    if (dashboardActivity != null) {
                        dashboardActivity.onPageLoaded();
                    }
                }
            } else if (totalCount != 0 && totalCount == imageList.size()) {
                // A last page that is only partly filled can never reach nxtPglimit, so once
                // imageList holds all totalCount images the page is shown from memory; for
                // example, with totalCount 10, page 2 needs positions 8 and 9 only.
                showImages();
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                    if (dashboardActivity != null) {
                        dashboardActivity.onPageLoaded();
                    }
                }
            } else {
                // When offline, the user gets an alert and no request is sent.
                if (AdPrefs.isOnline(getActivity())) {
                    // call service;
                    RequestParams objRequestParam = ImageUrlBuilder.buildPageParams(getActivity(), String.valueOf(pageSize * currentPage), String.valueOf(pageSize));

                    // A request still in flight for an earlier page is cancelled before a new
                    // client is made, so currentRequest only tracks the latest page request.
                    if (currentRequest != null)
                        currentRequest.cancelRequests(getActivity(), true);

                    currentRequest = new AsyncHttpClient();
                    AdPrefs.registerRequest(getActivity(), currentRequest, true);
                    // The values given to buildPageParams are pageSize * currentPage and pageSize,
                    // for example 8 and 4 on page 2; the callback receives direction so it can
                    // undo the page move.
                    currentRequest.post(getActivity(), ImageUrlBuilder.getImagesUrl(getActivity()), objRequestParam, new
                            PageLoadCallback(direction));
                } else {
                    alertHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string
                            .msg_connection_not_available), false);
                }
            }

        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /*
     * store the image list in application memory
     */
    public void cacheImages(Context context, ArrayList<ImageData> images, int totalCount) {
        // Hands the list and total to the application object; a context whose application is not
        // MyApplication makes the cast throw, and that is only logged.
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.setImageList(images);
            application.setTotalCount(totalCount);
        } catch (Exception e) {
            AdLogger.logException(e);
        }

    }

    /*
    * retrieve the image list from application memory
    */
    public void restoreImages(Context context) {
        // Replaces imageList's contents with the application's list and takes its total; the field
        // keeps the same list object, since only its contents change.
        try {
            MyApplication appication = (MyApplication) context.getApplicationContext();
            imageList.clear();
            imageList.addAll(appication.getImageList());
            totalCount = appication.getTotalCount();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Handles the response of the image page request
     */
    private class PageLoadCallback extends AsyncHttpResponseHandler {
        /**
         * The direction passed to loadPage, kept so every outcome without new images can reverse
         * the page move.
         */
        private int direction;

        PageLoadCallback(int direction) {
            this.direction = direction;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The progress view appears as soon as the request starts; onFinish and onFailure hide
            // it.
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[]
                responseBody) {
            try {
                // The body is decoded as UTF-8, and an empty body is handled like an answer with
                // no images: the page move is undone and a message is shown.
                String result = new String(responseBody, "UTF-8");
                if (result.length() > 0) {
                    AdLogger.log(logTag, "getImages response:" + result);
                    Type type = new TypeToken<Category>() {
                    }.getType();
                    Gson gson = new Gson
                            ();
                    Category mainCategory = gson.fromJson(result, type);

                    // Status code 0 shows the no-service text and undoes the page move; the slots
                    // stay blank as clearImages left them.
                    if (mainCategory != null && mainCategory.statuscode == 0) {
                        /*
                             * undo the page change made in loadPage
                             */
                        if (noMediaText.getVisibility() == View.GONE)
                            noMediaText.setVisibility(View.VISIBLE);
                        // Direction 0 had already set currentPage to 0, so the undo keeps it at 0;
                        // other values such as -2 changed nothing and need no undo.
                        if (direction == 1)
                            currentPage--;
                        else if (direction == -1)
                            currentPage++;
                        else if (direction == 0)
                            currentPage = 0;

                    } else if (mainCategory != null && mainCategory.statuscode == 1 && mainCategory
                            .imageData != null && !mainCategory.imageData.isEmpty()) {
                        // Only status code 1 with at least one image counts as a successful page.
                        if (noMediaText.getVisibility() == View.VISIBLE)
                            noMediaText.setVisibility(View.GONE);
                        // A total_count that is not a whole number throws here, and the catch
                        // below only logs it.
                        totalCount = Integer.valueOf(mainCategory.total_count);
                        // Saved under TOTAL_COUNT so onCreate can read it on the next start.
                        AdPrefs.setPref(DashboardFragment.this.getActivity(), "TOTAL_COUNT", Integer.valueOf(totalCount));
                        //save images  in current page to global array
                        for (int i = 0; i < mainCategory.imageData.size(); i++) {
                            // New images are appended, so they land at the requested position only
                            // when imageList held exactly pageSize * currentPage items before the
                            // request.
                            imageList.add(mainCategory.imageData.get(i));
                        }
                        // The list is pushed to the application and read back before showImages,
                        // so the page on screen comes from the application's copy.
                        cacheImages(DashboardFragment.this.getActivity(), imageList, totalCount);
                        restoreImages(DashboardFragment.this.getActivity());
                        showImages();

                    } else {
                        // Any other parsed answer, including status code 1 with an empty image
                        // list, hides the no-service text, undoes the page move and shows the
                        // no-images message.
                        if (noMediaText.getVisibility() == View.VISIBLE)
                            noMediaText.setVisibility(View.GONE);
                        if (direction == 1)
                            currentPage--;
                        else if (direction == -1)
                            currentPage++;
                        else if (direction == 0)
                            currentPage = 0;
                        alertHelper.showMessage(DashboardFragment.this.getActivity(), DashboardFragment.this.getString
                                (R.string.msg_no_images_found));
                    }
                } else {
                    if (direction == 1)
                        currentPage--;
                    else if (direction == -1)
                        currentPage++;
                    else if (direction == 0)
                        currentPage = 0;

                    alertHelper.showMessage(DashboardFragment.this.getActivity(), DashboardFragment.this.getString(R
                            .string.msg_no_images_found));
                }
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The library calls onFinish after onSuccess or onFailure, so the progress view is
            // hidden and the activity hears onPageLoaded even when the page move was undone.
            showProgress(false);

            if (DashboardFragment.this.getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) DashboardFragment.this.getActivity();
                if (dashboardActivity != null) {
                    dashboardActivity.onPageLoaded();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[]
                responseBody, Throwable error) {
            try {
                // A failed request reverses the page move in the same way as an empty answer, but
                // only a log line is written and no message is shown.
                if (direction == 1)
                    currentPage--;
                else if (direction == -1)
                    currentPage++;
                else if (direction == 0)
                    currentPage = 0;

                AdLogger.log(logTag, "error:" + error.getMessage());
                showProgress(false);
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
    }

    /**
     * Binds the slots of currentPage from imageList; slots past the end of the list keep the blank
     * state set by clearImages, so a last page of two images fills only the first two slots.
     */
    private void showImages() {

        if (imageList.size() > 0) {
            pageText.setText("" + (currentPage + 1));
            // Index of the first slot's image in imageList, for example 8 on page 2.
            int position = pageSize * currentPage;
            if (imageList.size() > position) {
                image1.setTag(imageList.get(position));
                // Each listener toggles its own slot's spinner and saves the image to the history
                // store once it has loaded.
                imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position), thumbSize), image1, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress1Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress1Visible(false);
                        // On failure the same URL is requested once more without a listener, so a
                        // second failure is not retried and changes neither the spinner nor the
                        // history.
                        imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position), thumbSize), image1);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress1Visible(false);
                        try {
                            // The tag is read when loading completes, so a slot that clearImages
                            // has emptied in the meantime saves nothing.
                            ImageData imgData = (ImageData) image1.getTag();
                            if (imgData != null) {
                                // A new ImageHistoryStore is created for every save; onCreate
                                // reads its images back through getImages.
                                new ImageHistoryStore
                                        (getActivity()).saveImage(getActivity(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress1Visible(false);
                    }
                });
            }
            // Second slot, bound the same way as the first, one index further along.
            if (imageList.size() > position + 1) {
                image2.setTag(imageList.get(position + 1));
                imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 1), thumbSize), image2, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress2Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress2Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 1), thumbSize), image2);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress2Visible(false);
                        try {
                            ImageData imgData = (ImageData) image2.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (getActivity()).saveImage(getActivity(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress2Visible(false);
                    }
                });
            }
            // Third slot, bound the same way, two indexes past the first.
            if (imageList.size() > position + 2) {
                image3.setTag(imageList.get(position + 2));
                imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 2), thumbSize), image3, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress3Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress3Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 2), thumbSize), image3);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress3Visible(false);
                        try {
                            ImageData imgData = (ImageData) image3.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (getActivity()).saveImage(getActivity(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress3Visible(false);
                    }
                });
            }
            // Fourth slot, bound the same way, three indexes past the first.
            if (imageList.size() > position + 3) {
                image4.setTag(imageList.get(position + 3));
                imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 3), thumbSize), image4, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgress4Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setProgress4Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), imageList.get(position + 3), thumbSize), image4);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setProgress4Visible(false);
                        try {
                            ImageData imgData = (ImageData) image4.getTag();
                            if (imgData != null) {
                                new ImageHistoryStore
                                        (getActivity()).saveImage(getActivity(), imgData);//store image link
                            }
                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgress4Visible(false);
                    }
                });
            }
        } else {
            // With nothing in imageList, the no-images message is shown instead of a page.
            alertHelper.showMessage(getActivity(), getString(R.string
                    .msg_no_images_found));
        }
    }

    /**
     * Resets all four slots before a page change: each gets the transparent drawable, a null tag
     * so taps are ignored, and a cancelled display task so a load still running for the old page
     * does not fill the slot; the spinners are hidden last.
     */
    private void clearImages() {
        try {
            image1.invalidate();
            image1.setImageResource(R.drawable.transperent_full);
            image1.setTag(null);
            imageLoader.cancelDisplayTask(image1);

            image2.invalidate();
            image2.setImageResource(R.drawable.transperent_full);
            image2.setTag(null);
            imageLoader.cancelDisplayTask(image2);

            image3.invalidate();
            image3.setImageResource(R.drawable.transperent_full);
            image3.setTag(null);
            imageLoader.cancelDisplayTask(image3);

            image4.invalidate();
            image4.setImageResource(R.drawable.transperent_full);
            image4.setTag(null);
            imageLoader.cancelDisplayTask(image4);

            setProgress1Visible(false);
            setProgress2Visible(false);
            setProgress3Visible(false);
            setProgress4Visible(false);

        } catch (Exception e) {
            AdLogger.logException(e);
        }

    }

    /**
     * Each of the four spinner setters shows its slot's spinner with VISIBLE and hides it with
     * GONE, which also removes it from layout; the loading listeners and clearImages call them.
     */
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
