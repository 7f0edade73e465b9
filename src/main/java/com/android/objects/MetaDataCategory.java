package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The "meta_data" pref: extra picture URIs for each editor list.
 */
public class MetaDataCategory {
    @SerializedName("border")
    public ArrayList<String> bordersDatas;
    @SerializedName("background")
    public ArrayList<String> backgroundsDatas;
    @SerializedName("stickers")
    public ArrayList<String> stickersDatas;
    @SerializedName("texture")
    public ArrayList<String> textureDatas;
}
