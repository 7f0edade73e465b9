package com.valratro.gaudesigns.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes picture files no larger than the screen needs.
 */
public class BitmapUtils {

    private static BitmapUtils instance;

    /**
     * synchronized so that two threads calling this at once still get one instance.
     */
    public static synchronized BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * Decodes the file, halving its size while both sides stay at least the screen's size (so a
     * picture never ends up smaller than the screen shows it). Null when the file is not a picture.
     */
    public Bitmap loadBitmap(Context context, String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode allocates no pixels. A file that is not a picture leaves outWidth
        // and outHeight at 0 or less.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int reqWidth = Math.max(1, metrics.widthPixels);
        int reqHeight = Math.max(1, metrics.heightPixels);
        int sampleSize = 1;
        // Example on a 1080 by 1920 screen: a 4320 by 7680 picture gets a sample size of 4 and
        // decodes at 1080 by 1920. A 4000 by 3000 picture stays at 1, because 1500 is under 1920.
        while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap to the file as a PNG.
     */
    public void savePng(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Sets into the rect where the bitmap shows when fitted, centred, into a width by height
     * view, and returns its scale.
     */
    public float fitCenter(Bitmap bitmap, int width, int height, RectF into) {
        // The scale can exceed 1. For example, 100 by 50 fitted into 400 by 400 gives scale 4 and
        // the rect (0, 100, 400, 300).
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        float left = (width - w) / 2f, top = (height - h) / 2f;
        into.set(left, top, left + w, top + h);
        return scale;
    }
}
