/*
 * Builds the image server's addresses from one base: the pref, else the string resource. Each
 * address adds to the one before it: base, then "images", then the encoded image name, then a
 * height query.
 */
package com.valratro.gaudesigns.api;

import android.content.Context;
import android.net.Uri;

import com.android.objects.ImageData;
import com.fivex.cutpaste.photoeditor.R;
import com.loopj.android.http.RequestParams;
import com.valratro.gaudesigns.util.AdPrefs;

/**
 * The image server's addresses. The base URL is the string "server_url", overridden by the pref
 * of the same name.
 */
public class ImageUrlBuilder {

    private static String getBaseUrl(Context context) {
        String base = AdPrefs.getPref(context, "server_url", context.getString(R.string.server_url));
        // Adds a slash only when it is missing, so a base "abc" becomes "abc/" and "abc/" stays as
        // it is.
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getImagesUrl(Context context) {
        return getBaseUrl(context) + "images";
    }

    public static RequestParams buildPageParams(Context context, String start, String limit) {
        RequestParams params = new RequestParams();
        // The page window goes as request parameters, passed on as given.
        params.put("start", start);
        params.put("limit", limit);
        return params;
    }

    public static String getImageUrl(Context context, ImageData image) {
        // Uri.encode escapes spaces and slashes, so the name stays one path segment; "a b.png"
        // becomes "a%20b.png".
        return getImagesUrl(context) + "/" + Uri.encode(image.name);
    }

    public static String getScaledImageUrl(Context context, ImageData image, int height) {
        // The height query is appended to the full image address.
        return getImageUrl(context, image) + "?height=" + height;
    }
}
