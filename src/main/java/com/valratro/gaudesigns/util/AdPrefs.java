package com.valratro.gaudesigns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.fivex.cutpaste.photoeditor.R;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The app's one preferences file, the ad counters kept in it, and the file and bitmap helpers
 * the screens share.
 */
public class AdPrefs {

    private static final String PREFS_NAME = "ad_prefs";
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Every pref in this class lives in "ad_prefs", ad counters and remote settings alike. Tests
     * clear this file by name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getPref(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static boolean getPref(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setPref(Context context, String key, int value) {
        // apply writes to disk later, but the in-memory value changes at once, so a getPref right
        // after sees it.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /*------------------ Ad counters --------------------*/

    private static int increment(Context context, String key) {
        // A missing key counts as 0, so the first increment stores 1.
        int value = getPref(context, key, 0) + 1;
        setPref(context, key, value);
        return value;
    }

    public static void incrementAdCounter(Context context) {
        increment(context, "ad_counter");
    }

    /**
     * True on every Nth action, N being the pref "ad_frequency".
     */
    public static boolean canShowAd(Context context) {
        // With frequency 3 this is true at counters 0, 3 and 6, so it is already true before any
        // increment. The max keeps a frequency of 0 or less from dividing by zero; that case makes
        // every call true.
        return getPref(context, "ad_counter", 0) % Math.max(1, getPref(context, "ad_frequency", 3)) == 0;
    }

    public static void incrementDirectAdCounter(Context context) {
        increment(context, "direct_counter");
    }

    /**
     * True once the direct counter has reached "direct_position", until it is reset.
     */
    public static boolean canShowDirectAd(Context context) {
        // With the default position 3, this is true from the third increment on until
        // resetDirectAdCounter.
        return getPref(context, "direct_counter", 0) >= getPref(context, "direct_position", 3);
    }

    public static void resetDirectAdCounter(Context context) {
        setPref(context, "direct_counter", 0);
    }

    public static void incrementRotateCounter(Context context) {
        increment(context, "rotate_counter");
    }

    /**
     * True on every Nth call, N being the pref "rotate_frequency".
     */
    public static boolean canShowRotateAd(Context context) {
        // Same rule as canShowAd, applied to the rotate counter.
        return getPref(context, "rotate_counter", 0) % Math.max(1, getPref(context, "rotate_frequency", 3)) == 0;
    }

    /*------------------ Dates --------------------*/

    public static String formatDate(long time, String pattern) {
        // Locale.US keeps digits and month names the same whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Returns the date unchanged when it does not match fromPattern.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            // Example: "01-01-2017" from "dd-MM-yyyy" to "yyyy-MM-dd" gives "2017-01-01". parse
            // reads from the start of the text and ignores anything left after a match.
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (Exception ex) {
            AdLogger.logException(ex);
            return date;
        }
    }

    /**
     * Whole days from one "yyyy-MM-dd" date to another; 0 when either cannot be read.
     */
    public static int daysBetween(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Both dates parse to local midnight. toDays truncates, so "2017-01-01" to
            // "2017-01-04" gives 3, an earlier "to" gives a negative count, and a 23-hour span
            // across a clock change gives 0.
            long millis = format.parse(to).getTime() - format.parse(from).getTime();
            return (int) TimeUnit.MILLISECONDS.toDays(millis);
        } catch (Exception ex) {
            AdLogger.logException(ex);
            return 0;
        }
    }

    /*------------------ Network --------------------*/

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing connectivity service and no active network count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets the request's timeout; retry allows one more try after a timeout.
     */
    public static void registerRequest(Context context, AsyncHttpClient client, boolean retry) {
        client.setTimeout(REQUEST_TIMEOUT);
        // REQUEST_TIMEOUT serves as the request timeout and as the pause before the single retry.
        client.setMaxRetriesAndTimeout(retry ? 1 : 0, REQUEST_TIMEOUT);
    }

    public static Context getDialogContext(Context context) {
        // Dialogs built from this context take the AppCompat light alert theme, whatever the
        // activity's theme is.
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    /*------------------ Bitmaps and files --------------------*/

    public static Bitmap createColorBitmap(int color) {
        // Always 512 by 512 ARGB, which is 512*512*4 = 1,048,576 bytes.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Draws the view, as laid out, into a new bitmap; null when it has no size yet.
     */
    public static Bitmap captureView(View view) {
        // Before layout both sides are 0, and createBitmap throws for a size of 0.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The app's folder in the shared Pictures folder, made when create is set.
     */
    public static String getStorageLocation(Context context, boolean create) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        // An existing folder is reused, and null comes only when the folder is missing and mkdirs
        // fails. Without create, the path is returned whether or not the folder exists.
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes the bitmap as name.format (jpg or png) into the storage location and returns its path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws Exception {
        File file = new File(getStorageLocation(context, true), name + "." + format);
        // Any format other than "png" (in any case) is written as JPEG, while the file keeps the
        // extension it was given.
        Bitmap.CompressFormat compressFormat = "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(file);
        try {
            // quality has no effect on PNG output.
            bitmap.compress(compressFormat, quality, out);
        } finally {
            out.close();
        }
        // Scanning adds the file to the media store so gallery apps list it.
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * Where the gallery's save of this image lands (the name SaveWallpaperTask gives it).
     */
    public static String getDownloadedPath(Context context, ImageData image) {
        // Must match the name used when saving, or isDownloaded stops finding the file. For
        // example, id "12" and name "sea" give ".../Cut Paste Photo Editor_12_sea.jpg".
        return new File(getStorageLocation(context, false), "Cut Paste Photo Editor_" + image.id + "_" + image.name + ".jpg").getAbsolutePath();
    }

    public static boolean isDownloaded(Context context, ImageData image) {
        // Only checks the path and never creates the folder. A null image counts as not
        // downloaded.
        return image != null && new File(getDownloadedPath(context, image)).isFile();
    }

    public static void registerDownloadedFile(Context context, File file) {
        scanFile(context, file);
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Deletes the file and takes it out of the media store.
     */
    public static void deleteImageFile(Context context, File file) {
        // The media store row is removed even when the file is already gone, which clears a
        // leftover gallery entry.
        if (file.exists()) {
            file.delete();
        }
        try {
            // Media rows are matched by their DATA file path.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }
}
