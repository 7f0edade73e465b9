package com.valratro.gaudesigns.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valratro.gaudesigns.util.AdLogger;

import java.util.ArrayList;

/**
 * The gallery images already shown, in the order first shown and without repeats, kept across
 * runs as a JSON list in their own preferences file.
 */
public class ImageHistoryStore {

    private static final String PREFS_NAME = "image_history";
    private static final String KEY_IMAGES = "images";

    private final Context context;

    public ImageHistoryStore(Context context) {
        // Keeps the application context so the store can outlive the screen that created it.
        this.context = context.getApplicationContext();
    }

    public ArrayList<ImageData> getImages() {
        return read(context);
    }

    /**
     * Appends the image unless one with the same id and name is already kept.
     */
    public void saveImage(Context ctx, ImageData image) {
        if (image == null) {
            return;
        }
        // Each save re-reads the whole list and writes it back, so the kept list grows by at most
        // one entry per call.
        ArrayList<ImageData> images = read(context);
        for (ImageData known : images) {
            if (same(known.id, image.id) && same(known.name, image.name)) {
                return;
            }
        }
        images.add(image);
        // commit writes to disk on the calling thread before returning.
        prefs(context).edit().putString(KEY_IMAGES, new Gson().toJson(images)).commit();
    }

    private static boolean same(String a, String b) {
        // Null matches only null, so two images that both lack an id have the same id.
        return a == null ? b == null : a.equals(b);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static ArrayList<ImageData> read(Context ctx) {
        String json = prefs(ctx).getString(KEY_IMAGES, null);
        if (json != null) {
            try {
                // Stored text that is not a list of images, or is JSON null, gives an empty list
                // instead of an error.
                ArrayList<ImageData> images = new Gson().fromJson(json, new TypeToken<ArrayList<ImageData>>() {
                }.getType());
                if (images != null) {
                    return images;
                }
            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
        return new ArrayList<>();
    }
}
