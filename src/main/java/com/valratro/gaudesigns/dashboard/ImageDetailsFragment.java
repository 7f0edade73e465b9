/*
 * Shows one image of a paged gallery full-screen with pinch zoom, lets the user step forward and
 * back through it, and offers download or delete, share and set-as-wallpaper to premium users.
 * onCreate reads the start index and an optional JSON image from the arguments and copies the
 * image list cached on the application object; initViews then either shows the passed image or
 * calls loadCurrentImage, which shows a cached entry or asks loadImagesPage for the next page.
 * ImageRequestHandler appends each page, writes it back to the application and retries
 * loadCurrentImage. Actions run prepareImage, then SaveWallpaperTask, then finishDownload, which
 * picks wallpaper, share or a success message from the MyQueue flags.
 */
package com.valratro.gaudesigns.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.fivex.cutpaste.photoeditor.R;
import com.valratro.fivexdesigns.DashboardActivity;
import com.valratro.fivexdesigns.MyApplication;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.api.ImageUrlBuilder;
import com.valratro.gaudesigns.analytics.AnalyticsTracker;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;
import com.valratro.gaudesigns.util.Constants;

import cz.msebera.android.httpclient.Header;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment {

    /**
     * Log tag for every AdLogger call here, taken from the runtime simple class name.
     */
    private String tag = getClass().getSimpleName();
    private AlertHelper dialogHelper = new AlertHelper();

    /**
     * Process-wide image loader, set in onCreate by initImageLoader; it must be set before
     * initViews reaches displayImage or prepareImage.
     */
    ImageLoader imageLoader;
    /**
     * Created lazily by showProgressDialog and reused for every later save, so its message is
     * replaced on each show.
     */
    private ProgressDialog progressDialog;
    private boolean imageLoaded = false;

    private FrameLayout nextButton;
    private FrameLayout previousButton;
    private TextView noMediaText;

    /**
     * Local copy of the application-wide list; the list index equals the gallery position, and
     * fetched pages are appended at the end in server order.
     */
    private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
    /**
     * Zero-based index of the shown image; the navigation methods move it before the image is
     * loaded, and ImageRequestHandler moves it back when the fetch does not supply an image.
     */
    private int position = 0;
    /**
     * Total number of images reported by the server; 0 means the total is not known yet, which
     * loadCurrentImage treats as permission to fetch.
     */
    private int totalCount = 0;
    /**
     * Image on screen and the target of every action; it comes from the argument JSON or from
     * imageList at position.
     */
    private ImageData currentImage;

    private TextView downloadText;
    private FrameLayout shareButton;
    private FrameLayout downloadButton;
    private FrameLayout wallpaperButton;
    private ImageView fullPhotoView;
    private PhotoViewAttacher photoZoomHelper;
    /**
     * Loading overlay shown while a page request or the scaled image is loading; it is created on
     * first use in showProgress.
     */
    com.android.progressview.ProgressView progressView;


    /**
     * Handles the three action buttons; when the host is a DashboardActivity and the user is not
     * premium, the premium screen opens and no action runs, while any other host skips this check
     * entirely.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean purchaseRequired = false;
            if (getActivity() instanceof DashboardActivity) {
                final DashboardActivity dashActivity = (DashboardActivity) getActivity();
                if (dashActivity != null) {
                    final boolean isUserPremium = dashActivity.isPremiumUser();
                    if (!isUserPremium) {
                        purchaseRequired = true;
                        dashActivity.openScreen(Constants.PREMIUM_SCREEN);
                    }
                }
            }

            // Actions need an image; before the first page arrives currentImage is null and clicks
            // do nothing.
            if (!purchaseRequired && currentImage != null) {
                // The download button toggles: an image not recorded as downloaded is fetched and
                // saved, while a recorded one has its stored file deleted and the label reset.
                if (v == downloadButton) {
                    if (!AdPrefs.isDownloaded(getActivity(), currentImage)) {
                        // Each action logs an analytics event with the screen name and the action
                        // label before it runs.
                        AnalyticsTracker.logEvent(getActivity(),"Google Play Store","Image Details","Download");
                        downloadImage();
                    } else {
                        AnalyticsTracker.logEvent(getActivity(),"Google Play Store","Image Details","Delete");
                        String sdcardPath = AdPrefs.getDownloadedPath(getActivity(),currentImage);
                        if (sdcardPath != null && sdcardPath.length() > 0) {
                            File tmpFile = new File(sdcardPath);
                            AdPrefs.deleteImageFile(getActivity(),tmpFile);
                        }
                        // Refreshes the label after the delete so it shows download again once
                        // AdPrefs no longer reports the file.
                        updateDownloadButton();
                    }
                } else if (v == wallpaperButton) {
                    AnalyticsTracker.logEvent(getActivity(),"Google Play Store","Image Details","Set As Wallpaper");
                    setAsWallpaper();
                } else if (v == shareButton) {
                    AnalyticsTracker.logEvent(getActivity(),"Google Play Store","Image Details","Share");
                    shareImage();
                }
            }
        }
    };

    /**
     * Sends clicks on the next and previous frames to the matching step method; the bounds checks
     * live in those methods.
     */
    View.OnClickListener navigationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == nextButton) {
                showNextImage();
            } else if (v == previousButton) {
                showPreviousImage();
            }
        }
    };
    /**
     * Client of the page request in flight; loadImagesPage cancels it before starting another, so
     * at most one handler appends to imageList.
     */
    private AsyncHttpClient imageRequest;
    /**
     * Number of images asked for per page request; it is sent together with the current position
     * as the offset.
     */
    private int pageSize = 6;
    /**
     * Height in pixels for the scaled display URL; 720 is only the default until onCreate replaces
     * it with the AdConfig value.
     */
    private int requiredHeight = 720;
    /**
     * JPEG quality and file format handed to AdPrefs.saveBitmap when a full-size image is written
     * to storage.
     */
    private int quality = 100;
    private String format = "jpg";


    /**
     * The "start" and "total" values must be decimal strings, because parseInt throws on anything
     * else and onCreate does not catch it.
     */
    private void loadArguments() {
        // get the arguments from the parent
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("start")) {
                position = Integer.parseInt(bundle.getString("start"));
            }
            if (bundle.containsKey("total")) {
                totalCount = Integer.parseInt(bundle.getString("total"));
            }
            if (bundle.containsKey("Category")) {
                String itemObject = bundle.getString("Category");
                AdLogger.log(tag,"Category Image Deatails::"+itemObject);

                // The new ImageData is replaced at once by the Gson result; a null or empty JSON
                // string gives null, so initViews falls back to loadCurrentImage.
                currentImage = new ImageData();
                Gson mapper = new Gson();
                currentImage = mapper.fromJson(itemObject,ImageData.class);
            }
        }
    }

    private void initImageLoader() {
        try {
            // Failures are only logged, which leaves imageLoader null.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }


    /**
     * Arguments are read before loadImageList, so the "total" argument is overwritten by the
     * application's cached count; requiredHeight is set here so it is in place before onCreateView
     * first displays an image.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
        AnalyticsTracker.trackScreen(getActivity(),"Image Details");

        initImageLoader();
        loadImageList(getActivity());
        requiredHeight = AdConfig.getRequiredHeight(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching to the container, as a fragment root view must
        // be.
        final View rootView = inflater.inflate(R.layout.fragment_image_details, container, false);

        try {
            // Any lookup or wiring failure is logged and the partly wired root view is still
            // returned.
            initViews(rootView);

        } catch (Exception e) {
            AdLogger.logException(e);
        }
        return rootView;
    }

    /**
     * Method to initialize UI components
     */
    private void initViews(final View rootView) {

        // Looks up every view of the layout, wires the listeners, attaches zoom, then shows the
        // first image; the attacher must exist before displayImage, since the load-complete
        // callback updates it.
        noMediaText = (TextView) rootView.findViewById(R.id.imgNoMedia);
        // The no-media text starts hidden; ImageRequestHandler changes its visibility from the
        // response status.
        noMediaText.setText(R.string.no_service_available);
        noMediaText.setVisibility(View.GONE);

        // intiailize next navigation button
        nextButton = (FrameLayout) rootView.findViewById(R.id.frm_next);
        nextButton.setOnClickListener(navigationClickListener);

        // intiailize previous navigation button
        previousButton = (FrameLayout) rootView.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(navigationClickListener);

        // intialize share button
        shareButton = (FrameLayout) rootView.findViewById(R.id.frmShare);
        shareButton.setOnClickListener(actionClickListener);

        // intialize download button
        downloadText = (TextView) rootView.findViewById(R.id.imgDownload);
        downloadButton = (FrameLayout) rootView.findViewById(R.id.frmDownload);
        downloadButton.setOnClickListener(actionClickListener);

        // intialize set as wallpaper button
        wallpaperButton = (FrameLayout) rootView.findViewById(R.id.frmSetAsWallpaper);
        wallpaperButton.setOnClickListener(actionClickListener);

        fullPhotoView = (ImageView) rootView.findViewById(R.id.imgFullPhoto);

        // PhotoViewAttacher adds pinch and double-tap zoom to the plain ImageView; CENTER_INSIDE
        // fits the whole image without cropping.
        photoZoomHelper = new PhotoViewAttacher(fullPhotoView);
        photoZoomHelper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // An image passed in the arguments is shown directly without consulting imageList;
        // otherwise direction 0 marks a first load that made no step.
        if (currentImage != null) {
            displayImage();
        } else {
            loadCurrentImage(0);
        }

    }

    private void showNextImage() {
        // The last valid index is totalCount - 1; with totalCount 10, position 9 is a no-op, and
        // with totalCount 0 no step is ever taken.
        if (position < totalCount - 1) {

            // Position moves before loading, so a failed page fetch with direction 1 can undo it.
            position++;
            loadCurrentImage(1);

            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashActivity = (DashboardActivity) getActivity();
                if (dashActivity != null) {
                    // The dashboard is told right after the load starts; a page fetch may still be
                    // running at this point.
                    dashActivity.onImageChanged();
                }
            }
        }
    }

    private void showPreviousImage() {
        // Position 0 is the first image, so stepping back stops there; direction -1 lets a failed
        // fetch restore it.
        if (position > 0) {
            position--;
            loadCurrentImage(-1);

            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashActivity = (DashboardActivity) getActivity();
                if (dashActivity != null) {
                    dashActivity.onImageChanged();
                }
            }
        }
    }

    /**
     * Method to load current image to display
     */
    private void loadCurrentImage(final int direction) {
        // Shows the image at position from imageList or asks for more pages; direction is only
        // passed along so ImageRequestHandler can undo the step.
        try {
            // Any index up to the last one (totalCount - 1) is shown; with totalCount 0 nothing is
            // known yet, so the page is fetched.
            if (totalCount == 0 || position < totalCount) {
                // A list of 6 entries covers positions 0 to 5; position 6 misses and fetches the
                // next page.
                if (imageList.size() > position) {

                    currentImage = imageList.get(position);
                    displayImage();

                    if (getActivity() instanceof DashboardActivity) {
                        DashboardActivity dashActivity = (DashboardActivity) getActivity();
                        if (dashActivity != null) {
                            // The dashboard is told an image is shown whenever a cached entry is
                            // displayed, including after a fetched page was appended.
                            dashActivity.onImageShown();
                        }
                    }
                } else {
                    // Nothing is cached at this position yet, so another page is fetched from the
                    // server with the step that led here; the response handler appends it and calls
                    // loadCurrentImage again.
                    loadImagesPage(direction);
                }
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Method to load more images from server
     */
    private void loadImagesPage(final int direction) {
        // Requests one page starting at position and sized pageSize; at position 6 the params
        // carry offset "6" and count "6". Offline, only an alert is shown.
        boolean isOnline = AdPrefs.isOnline(getActivity());
        if (isOnline) {
            try {
                final RequestParams params = ImageUrlBuilder.buildPageParams(getActivity(), String.valueOf(position), String.valueOf(pageSize));

                // Cancelling first means a slow earlier response cannot append a page after a
                // newer one.
                if (imageRequest != null) {
                    imageRequest.cancelRequests(getActivity(), true);
                }

                imageRequest = new AsyncHttpClient();
                AdPrefs.registerRequest(getActivity(), imageRequest, true);

                // The response is handled by a new ImageRequestHandler that carries the step
                // direction so the response can undo or retry it.
                imageRequest.post(getActivity(), ImageUrlBuilder.getImagesUrl(getActivity()), params, new ImageRequestHandler(direction));
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        } else {
            dialogHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        }
    }

    /**
     * Method to save images in the application
     */
    public void saveImageList(Context ctx, final ArrayList<ImageData> imageList, final int totalCount) {
        // Stores the list and total on the application object so other screens and later instances
        // of this fragment see the pages already fetched; a non-MyApplication context throws a
        // ClassCastException, which is only logged.
        try {
            final MyApplication application = (MyApplication) ctx.getApplicationContext();
            application.setImageList(imageList);
            application.setTotalCount(totalCount);
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Method to load images from the application
     */
    public void loadImageList(Context ctx) {
        // Replaces the local list and total with the application's copy; called in onCreate and
        // again after each appended page.
        try {
            final MyApplication application = (MyApplication) ctx.getApplicationContext();
            imageList.clear();
            imageList.addAll(application.getImageList());
            totalCount = application.getTotalCount();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Method to display image
     */
    private void displayImage() {
        // Clearing the bitmap first keeps the previous image from staying on screen while the new
        // one loads.
        fullPhotoView.setImageBitmap(null);

        AdLogger.log(tag, "required_height:" + requiredHeight);

        // The URL asks for the image scaled to requiredHeight; the listener drives the progress
        // overlay, the action buttons and the zoom reset.
        imageLoader.displayImage(ImageUrlBuilder.getScaledImageUrl(getActivity(), currentImage, requiredHeight),
                fullPhotoView, new ImageLoadingListener() {

                    // A cancelled load only hides the overlay.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        try {
                            // hide progress
                            showProgress(false);

                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    // On success the overlay is hidden, zoom reset, buttons enabled and the
                    // download label refreshed for the new image.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        try {

                            // hide progress
                            showProgress(false);

                            // update() recalculates the zoom matrix for the new drawable, and the
                            // minimum scale then drops any zoom carried over from the previous
                            // image.
                            photoZoomHelper.update();
                            photoZoomHelper.setScale(photoZoomHelper.getMinimumScale());

                            imageLoaded = true;

                            // enable buttons
                            enableButtons();

                            // update download button text
                            updateDownloadButton();

                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    // On failure the cause and type are logged, the overlay is hidden and a
                    // no-images message is shown.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        try {
                            AdLogger.log(tag, "failReason getCause:" + failReason.getCause());
                            AdLogger.log(tag, "failReason getType:" + failReason.getType());

                            // hide progress
                            showProgress(false);

                            // show dialog
                            dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                        } catch (Exception e) {
                            AdLogger.logException(e);
                        }
                    }

                    // Buttons stay disabled from here until the load completes, so no action can
                    // target a half-loaded image.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // show progress
                        showProgress(true);

                        // disable buttons
                        disableButtons();
                    }
                });
    }

    /**
     * Method to update download button
     */
    private void updateDownloadButton() {
        // set text
        downloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_dash_download_pic, 0, 0);
        downloadText.setText(R.string.btn_download);

        // The label always starts as download; only a premium user in a DashboardActivity whose
        // image AdPrefs reports as downloaded sees the delete icon and text.
        if (getActivity() instanceof DashboardActivity) {
            final DashboardActivity dashActivity = (DashboardActivity) getActivity();
            if (dashActivity != null) {
                final boolean isUserPremium = dashActivity.isPremiumUser();
                if (isUserPremium) {
                    if (!AdPrefs.isDownloaded(getActivity(),currentImage)) {
                        // set text
                        downloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_dash_download_pic, 0, 0);
                        downloadText.setText(R.string.btn_download);
                    } else {
                        // set text
                        downloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_dash_delete_pic, 0, 0);
                        downloadText.setText(R.string.btn_del);
                    }
                }
            }
        }
    }

    /**
     * Enabling and disabling touch only the three action buttons; navigation stays usable during
     * loads.
     */
    private void enableButtons() {
        downloadButton.setEnabled(true);
        wallpaperButton.setEnabled(true);
        shareButton.setEnabled(true);
    }

    private void disableButtons() {
        downloadButton.setEnabled(false);
        wallpaperButton.setEnabled(false);
        shareButton.setEnabled(false);
    }

    /**
     * The overlay is created once and reused; its color is set again on every show, and hiding
     * before the first show does nothing.
     */
    private void showProgress(final boolean show) {
        try {
            if (show) {
                if (progressView == null) {
                    progressView = new com.android.progressview.ProgressView(getActivity());
                }
                progressView.setColor(R.color.progress_loader);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }

        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Method to share image
     */
    public void shareImage() {
        // Connectivity is checked before the downloaded check, so sharing an image already on
        // storage also needs a connection.
        boolean isOnline = AdPrefs.isOnline(getActivity());
        if (!isOnline) {
            dialogHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!AdPrefs.isDownloaded(getActivity(),currentImage)) {

                // The queue flags tell finishDownload to share once the file is saved.
                final MyQueue queue = new MyQueue();
                queue.photo = currentImage;
                queue.setAsWallpaper = false;
                queue.isShare = true;

                try {

                    // Without a non-empty storage location nothing is prepared and no message is
                    // shown.
                    final String location = AdPrefs.getStorageLocation(getActivity(),true);
                    if (location != null && location.length() != 0) {

                        prepareImage(queue);

                    }

                } catch (Exception e) {
                    AdLogger.logException(e);
                }

            } else {
                // A recorded file is shared directly without downloading it again.
                String sdcardPath = AdPrefs.getDownloadedPath(getActivity(),currentImage);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    shareImageFile(getActivity(), sdcardPath);
                }

            }
        }
    }

    /**
     * Method to set image as wallpaper
     */
    private void setAsWallpaper() {
        // Same flow as sharing, but the queue asks finishDownload to set the wallpaper, and a
        // recorded file goes straight to the media scan.
        boolean isOnline = AdPrefs.isOnline(getActivity());
        if (!isOnline) {
            dialogHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!AdPrefs.isDownloaded(getActivity(),currentImage)) {

                final MyQueue queue = new MyQueue();
                queue.photo = currentImage;
                queue.setAsWallpaper = true;
                queue.isShare = false;

                try {

                    final String location = AdPrefs.getStorageLocation(getActivity(), true);
                    if (location != null && location.length() != 0) {

                        prepareImage(queue);

                    }

                } catch (Exception e) {
                    AdLogger.logException(e);
                }

            } else {
                String sdcardPath = AdPrefs.getDownloadedPath(getActivity(),currentImage);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    scanAndSetWallpaper(sdcardPath);
                }

            }
        }
    }

    /**
     * Method to download image
     */
    private void downloadImage() {
        // The caller runs this only for images not yet recorded as downloaded, so there is no
        // isDownloaded check; both flags false mean a plain download ending in a success message.
        boolean isOnline = AdPrefs.isOnline(getActivity());
        if (!isOnline) {
            dialogHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            final MyQueue queue = new MyQueue();
            queue.photo = currentImage;
            queue.setAsWallpaper = false;
            queue.isShare = false;

            try {

                final String location = AdPrefs.getStorageLocation(getActivity(),true);
                if (location != null && location.length() != 0) {

                    prepareImage(queue);

                }

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it stays until the save flow
     * hides it; the isShowing checks keep show and dismiss from being repeated.
     */
    private void showProgressDialog(final boolean visibility, final String progressMessage) {
        if (visibility) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                progressDialog.setMessage(progressMessage);

                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        } else {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
    }

    /**
     * Fetches the full-size image, not the scaled display URL, then hands the bitmap to
     * SaveWallpaperTask; the progress dialog opens when loading starts and is closed by whichever
     * callback ends the flow.
     */
    public void prepareImage(final MyQueue queue) {

        final String url = ImageUrlBuilder.getImageUrl(getActivity(),queue.photo);
        AdLogger.log(tag, "url_path:" + url);

        // drop cached copies so the image is fetched again
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());

        imageLoader.loadImage(url, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                // Share gets its own message; wallpaper and plain download both use the download
                // message.
                String progressMessage = "";
                if (queue.isShare) {
                    progressMessage = getString(R.string.preparing_to_share);
                } else {
                    progressMessage = getString(R.string.download_pic);
                }

                showProgressDialog(true, progressMessage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgressDialog(false, "");

                dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap is treated like a failed load: the dialog closes and the no-images
                // message appears.
                if (loadedImage != null) {
                    // Writing runs in the task's background thread; the dialog stays up until its
                    // onPostExecute hides it.
                    new SaveWallpaperTask(queue, loadedImage).execute();
                } else {

                    showProgressDialog(false, "");

                    // show error dialog
                    dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                }
            }

            // A cancelled load only closes the dialog, without any message.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // hide progress
                showProgressDialog(false, "");
            }
        });


    }

    /**
     * Method to update in local storage
     */
    public void finishDownload(final MyQueue queue) {
        // Looks up the path AdPrefs records for the photo; an empty path ends the flow with
        // nothing more done, since the dialog is already closed.
        final String sdcardPath = AdPrefs.getDownloadedPath(getActivity(),queue.photo);
        if (sdcardPath != null && sdcardPath.length() > 0) {
            AdLogger.log("sdcardPath", sdcardPath);
            File myFile = new File(sdcardPath);
            // The file is registered before the label refresh so updateDownloadButton can see it
            // as downloaded and show delete.
            AdPrefs.registerDownloadedFile(getActivity(),myFile);

            // update button
            updateDownloadButton();

            // Wallpaper takes priority over share; with both flags false the action is a plain
            // download.
            if (queue.setAsWallpaper) {
                scanAndSetWallpaper(sdcardPath);
            } else if (queue.isShare) {
                shareImageFile(getActivity(), sdcardPath);
            } else {
                dialogHelper.showMessage(getActivity(), getString(R.string.msg_downloaded_successfully));
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                    if (dashboardActivity != null) {
                        // The chooser request code is passed with null data to report the finished
                        // download to the dashboard.
                        dashboardActivity.startActivityWithAd(getActivity(), null, Constants.CHOOSER_REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * Writes the fetched bitmap to storage off the main thread and returns the saved path, or null
     * if nothing was written.
     */
    private class SaveWallpaperTask extends AsyncTask<String, Void, String> {

        private MyQueue queue;
        String fileName = "";
        private Bitmap bitmap;

        public SaveWallpaperTask(MyQueue queue, Bitmap loadedImage) {
            super();
            this.queue = queue;
            this.bitmap = loadedImage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String sdcardPath = null;
            try {

                // The name joins a fixed prefix, the photo id and its name; id 42 and name "rose"
                // give the prefix followed by "_42_rose".
                fileName = "Cut Paste Photo Editor_" + queue.photo.id + "_" + queue.photo.name;

                if (bitmap != null) {
                    try {

                        // Saves with quality 100 in jpg format; a failure is reported under
                        // "SaveFilesTask" and leaves the path null.
                        sdcardPath = AdPrefs.saveBitmap(getActivity(), bitmap, fileName, quality, format);

                    } catch (Exception e) {
                        AdLogger.reportException(getActivity(), "SaveFilesTask", e);
                    }
                }

            } catch (Exception e) {
                AdLogger.logException(e);
            }
            return sdcardPath;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                showProgressDialog(false, "");

                if (result != null && result.length() != 0) {
                    AdLogger.log(tag, "Wallpaper has been download successfully.");

                    File myFile = new File(result);
                    if (myFile.exists()) {
                        finishDownload(queue);
                    } else {
                        AdPrefs.deleteImageFile(getActivity(), myFile);
                        dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                // Any exception while finishing also ends in the save-failed toast.
                Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                AdLogger.logException(e);
            }
        }
    }

    /**
     * Method to set downloaded image as wallpaper
     */
    public void scanAndSetWallpaper(String imageFilePath) {
        // Only a regular file is scanned; the media scan yields a content URI that the wallpaper
        // chooser can use instead of a file path.
        try {
            final File myFile = new File(imageFilePath);
            if (myFile.isFile()) {
                // The scan completion callback runs off the main thread, so the intent is built
                // inside runOnUiThread.
                MediaScannerConnection.scanFile(getActivity(), new String[]{myFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            showProgress(false);
                                            AdLogger.log(tag, "picUri : " + String.valueOf(uri));
                                            try {
                                                // ACTION_ATTACH_DATA with an image type lists the
                                                // apps that can use the picture, such as a wallpaper
                                                // setter; the extra repeats the MIME type for apps
                                                // that read it there.
                                                Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                wallpaperIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                wallpaperIntent.setDataAndType(uri, "image/*");
                                                wallpaperIntent.putExtra("mimeType", "image/*");

                                                // All three branches open the same chooser with
                                                // CHOOSER_REQUEST_CODE, so the activity result comes
                                                // back to the host activity.
                                                if (getActivity() instanceof DashboardActivity) {
                                                    final DashboardActivity dashActivity = (DashboardActivity) getActivity();
                                                    if (dashActivity != null) {
                                                        dashActivity.startActivityForResult(
                                                                Intent.createChooser(wallpaperIntent, "Set as:"),
                                                                Constants.CHOOSER_REQUEST_CODE);
                                                    } else {
                                                        getActivity().startActivityForResult(Intent.createChooser(wallpaperIntent, "Set as:"),
                                                                Constants.CHOOSER_REQUEST_CODE);
                                                    }
                                                } else {
                                                    getActivity().startActivityForResult(Intent.createChooser(wallpaperIntent, "Set as:"),
                                                            Constants.CHOOSER_REQUEST_CODE);
                                                }

                                            } catch (Exception e) {
                                                // A failing chooser launch is logged and the image
                                                // is opened with ACTION_VIEW under the same request
                                                // code.
                                                AdLogger.logException(e);
                                                try {
                                                    // fall back to simply viewing the image
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(
                                                            uri,
                                                            "image/*");
                                                    getActivity().startActivityForResult(intent, Constants.CHOOSER_REQUEST_CODE);
                                                } catch (Exception e2) {
                                                    AdLogger.logException(e2);
                                                }
                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    // If posting to the UI thread fails, the overlay is hidden and
                                    // a load-failed message is shown.
                                    AdLogger.logException(e);
                                    showProgress(false);

                                    // show dialog
                                    dialogHelper.showMessage(getActivity(),
                                            getString(R.string.msg_fail_to_load_image));
                                }

                            }
                        });
            }

        } catch (Exception e) {
            AdLogger.logException(e);
            showProgress(false);

            // show dialog
            dialogHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * Method to share image
     */
    public void shareImageFile(Activity main, String imageFilePath) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFilePath));
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    AdConfig.getShareText(main, main.getString(R.string.default_share_text)));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    main.getString(R.string.app_name));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started from the given activity so its result arrives there under
            // CHOOSER_REQUEST_CODE.
            main.startActivityForResult(
                    Intent.createChooser(
                            shareIntent,
                            "Share image by..."), Constants.CHOOSER_REQUEST_CODE);

        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Handles one page response; direction is 1 after a forward step, -1 after a back step and 0
     * for the first load, and decides how position is restored when no image arrives.
     */
    private class ImageRequestHandler extends AsyncHttpResponseHandler {

        int direction;

        ImageRequestHandler(final int direction) {
            super();
            this.direction = direction;
        }

        /**
         * Before the request runs, actions are disabled, the overlay is shown and the picture is
         * cleared to transparent.
         */
        @Override
        public void onStart() {
            super.onStart();
            try {
                disableButtons();

                // show progress
                showProgress(true);

                // set default image
                fullPhotoView.setImageResource(android.R.color.transparent);

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }

        /**
         * The body is decoded as UTF-8 and parsed into a Category; statuscode 0 only restores
         * position, statuscode 1 with images appends the page, and anything else restores position
         * and shows a message.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String str;
                str = new String(responseBody, "UTF-8");
                if (str.length() > 0) {
                    AdLogger.log(tag, "response:" + str);

                    Gson jsonParser = new Gson();
                    Category response = jsonParser.fromJson(str, Category.class);

                    // Statuscode 0 shows the no-media text and undoes the step without any dialog.
                    if (response != null && response.statuscode == 0) {
                        // check if view is invisible, make it visible
                        if (noMediaText.getVisibility() == View.GONE) {
                            noMediaText.setVisibility(View.VISIBLE);
                        }

                        // undo the position change of the request
                        if (direction == 1) {
                            // Undoing a forward step: a failed fetch for position 6 puts position
                            // back to 5.
                            position--;
                        } else if (direction == -1) {
                            position++;
                        } else if (direction == 0) {
                            // Direction 0 (the first load, which made no step) resets to the first
                            // image; only 1, -1 and 0 are handled, and any other value leaves
                            // position unchanged.
                            position = 0;
                        }

                    } else if (response != null && response.statuscode == 1
                            && response.imageData != null && !response.imageData.isEmpty()) {

                        // check if view is visible, hide it
                        if (noMediaText.getVisibility() == View.VISIBLE) {
                            noMediaText.setVisibility(View.GONE);
                        }

                        // set total images count
                        totalCount = Integer.valueOf(response.total_count);

                        for (int i = 0; i < response.imageData.size(); i++) {
                            imageList.add(response.imageData.get(i));
                        }

                        // save images in the application
                        saveImageList(getActivity(), imageList, totalCount);

                        // set images in images list
                        loadImageList(getActivity());

                        // load current image
                        loadCurrentImage(direction);

                    } else {

                        // Any other status, or statuscode 1 without images, undoes the step the
                        // same way before the message.
                        if (direction == 1) {
                            position--;
                        } else if (direction == -1) {
                            position++;
                        } else if (direction == 0) {
                            position = 0;
                        }

                        // check if view is visible, hide it
                        if (noMediaText.getVisibility() == View.VISIBLE) {
                            noMediaText.setVisibility(View.GONE);
                        }

                        // show error dialog
                        dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                    }

                } else {

                    // An empty body also undoes the step and shows the no-images message.
                    if (direction == 1) {
                        position--;
                    } else if (direction == -1) {
                        position++;
                    } else if (direction == 0) {
                        position = 0;
                    }

                    // show error dialog
                    dialogHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                }

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }

        /**
         * A failed request undoes the step, logs the error message and hides the overlay.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                if (direction == 1) {
                    position--;
                } else if (direction == -1) {
                    position++;
                } else if (direction == 0) {
                    position = 0;
                }

                AdLogger.log(tag, "error:" + error.getMessage());

                // hide progress view
                showProgress(false);

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }

        /**
         * Runs after either onSuccess or onFailure, so the overlay is hidden, the buttons
         * re-enabled and the dashboard notified on every finished request.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            try {
                // hide progress view
                showProgress(false);

                // enable buttons
                enableButtons();

                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashActivity = (DashboardActivity) getActivity();
                    if (dashActivity != null) {
                        dashActivity.onImageShown();
                    }
                }
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
    }
}
