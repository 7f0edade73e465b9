package com.android.objects;

/**
 * An image waiting to be saved, and what to do with it once saved.
 */
public class MyQueue {
    public ImageData photo;
    public boolean setAsWallpaper;
    public boolean isShare;
}
