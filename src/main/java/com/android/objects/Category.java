package com.android.objects;

import java.util.ArrayList;

/**
 * One page of the image server's answer: statuscode 1 with images, 0 when it has none.
 */
public class Category {
    public int statuscode;
    public String total_count;
    /**
     * Field names are read as the JSON keys, so renaming one breaks parsing.
     */
    public ArrayList<ImageData> imageData;
}
