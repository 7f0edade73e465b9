package com.valratro.fivexdesigns;

import android.app.Application;

import com.android.objects.ImageData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Holds the gallery's image list and total, shared by the dashboard's fragments, and sets up the
 * image loader.
 */
public class MyApplication extends Application {

    /**
     * Starts empty, so getImageList never returns null.
     */
    private ArrayList<ImageData> imageList = new ArrayList<>();
    private int totalCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Set up once here, before any screen calls ImageLoader.getInstance() to show a picture;
        // the loader cannot display until it is initialised.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public ArrayList<ImageData> getImageList() {
        // The live list, not a copy: changes made through it are seen by every fragment.
        return imageList;
    }

    /**
     * Keeps a copy, so that a caller may clear its own list and refill it from here.
     */
    public void setImageList(ArrayList<ImageData> images) {
        imageList = new ArrayList<>(images);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        // Kept apart from the list's size, so it may differ from getImageList().size().
        this.totalCount = totalCount;
    }
}
