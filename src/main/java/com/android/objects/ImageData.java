package com.android.objects;

/**
 * One wallpaper as the image server lists it.
 */
public class ImageData {
    public String id;
    public String name;
}
