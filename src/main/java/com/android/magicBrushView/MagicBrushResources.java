package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valratro.gaudesigns.util.AdLogger;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The magic brushes kept in assets/MagicBrush, in the order MainActivity lists them, so that a
 * tile's position names its brush.
 */
public class MagicBrushResources {

    private static final String FOLDER = "MagicBrush/";
    /**
     * Order is the contract: tile position N loads NAMES[N], so inserting or reordering a name
     * shifts every brush after it.
     */
    private static final String[] NAMES = {
            "brush_w_a", "brush_w_b", "brush_w_c", "brush_w_d", "brush_w_e", "brush_w_f", "brush_w_g", "brush_w_h",
            "brush_a", "brush_b", "brush_c", "brush_d", "brush_e", "brush_f", "brush_g", "brush_h",
            "brush_i", "brush_j", "brush_k", "brush_l"};

    private final ArrayList<String> brushPaths = new ArrayList<>();
    /**
     * The cache is sized to NAMES, and brushPaths is filled only from NAMES, so every valid
     * position has a slot.
     */
    private final Bitmap[] loaded = new Bitmap[NAMES.length];

    public MagicBrushResources(Context context) {
    }

    /**
     * Call this before getBrushRes; until then every position counts as out of range and returns
     * null. Calling it again rebuilds the same paths and keeps decoded bitmaps.
     */
    public MagicBrushResources init(Context context) {
        brushPaths.clear();
        for (String name : NAMES) {
            brushPaths.add(FOLDER + name + ".png");
        }
        return this;
    }

    /**
     * The brush at the position, decoded once from assets; null for an unknown position or a
     * missing file.
     */
    public Bitmap getBrushRes(Context context, int position) {
        if (position < 0 || position >= brushPaths.size()) {
            return null;
        }
        // A failed open or decode leaves the slot null, so the next call tries again.
        if (loaded[position] == null) {
            try {
                InputStream in = context.getAssets().open(brushPaths.get(position));
                try {
                    loaded[position] = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }
        return loaded[position];
    }
}
