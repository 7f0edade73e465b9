/*
 * Runs the main editing screen, where one picked image is layered with a background, a border,
 * stickers, brush strokes and one draggable snap text, then saved and shared. onCreate reads the
 * image path from the "image_uri" extra, builds the views in setupViews and adds the decoded image
 * as the first sticker. Four bottom panels (background, brush, sticker, border) are filled on
 * first opening, from bundled JSON assets plus the "meta_data" preference when online, and opening
 * one panel hides the other three through hideAllViews. Sub-screens for cropping, erasing, text
 * and sharing are started with numeric request codes, and onActivityResult sends each result to
 * the next step: for example a picked photo goes 494, then crop 595, then eraser 696, then becomes
 * a sticker. Saving draws mainFrame into a bitmap on the main thread, SaveImageTask writes it in
 * the background, and an OK result from the share screen closes this activity.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dragSnapTextView.DragSnapTextView;
import com.android.dragSnapTextView.SnapTextListener;
import com.android.magicBrushView.MagicBrushResources;
import com.android.magicBrushView.MagicBrushView;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.fivex.cutpaste.photoeditor.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.gaudesigns.adapter.ImageAdapter;
import com.valratro.gaudesigns.dialog.AlertHelper;
import com.valratro.gaudesigns.analytics.AnalyticsTracker;
import com.valratro.gaudesigns.sticker.StickerView;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;
import com.valratro.gaudesigns.util.BitmapUtils;
import com.valratro.gaudesigns.util.Constants;
import com.valratro.gaudesigns.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields declared near the end of the class (logTag, alertHelper, stickerViews, stickerList,
 * stickersLoaded, backgroundFileName and the rest) are set by their initialisers when the object
 * is constructed, before onCreate runs. That is why the listeners and setupViews can use them even
 * though they appear later in the source.
 */
public class MainActivity extends BaseAdActivity {

    /*------------------ Variables --------------------*/

    private ImageView saveImage, rateImage;
    /**
     * The image layer under the stickers. Both image backgrounds and solid colours reach it, and
     * setBackgroundImage is the only method here that changes its bitmap.
     */
    private ImageView backgroundImage;
    /**
     * Passed into every list adapter when it is built in setupViews, so it must be assigned before
     * setupViews runs. If the call in initImageLoader throws, the adapters receive
     * null.
     */
    ImageLoader imageLoader;
    /**
     * Root of the composed picture. Its foreground holds the border, and on save the whole frame
     * is drawn into one bitmap, so anything outside it is not part of the saved image.
     */
    private FrameLayout mainFrame;
    private String backgroundPath;
    private LinearLayout borderLayout;
    private ImageAdapter borderAdapter;
    private ImageView closeBorderButton;

    /**
     * The one sticker currently in edit mode. It is null until the first sticker is added, and
     * clearStickerEdit only turns off edit mode without clearing it.
     */
    private StickerView selectedSticker;
    /**
     * Entries shown in the border panel, rebuilt by loadBorders with bundled entries first and
     * remote ones after.
     */
    private ArrayList<String> borderList = new ArrayList<>();
    /**
     * Set to true only after loadBorders returns normally. If loading throws, the flag stays false
     * and the next panel opening tries again.
     */
    private boolean bordersLoaded = false;
    private ImageAdapter backgroundAdapter;
    private MagicBrushView magicBrushView;
    private ImageView brushDeleteButton;
    private ImageView brushUndoButton;
    private ImageView closeBrushButton;
    private LinearLayout brushLayout;
    /**
     * Rebuilt by loadBackgrounds in this order: picker tile, saved crop, bundled entries, remote
     * entries.
     */
    private ArrayList<String> backgroundList = new ArrayList<>();

    /**
     * Reset to false after each new background crop, so the list is rebuilt with the new
     * backgroundPath the next time the panel opens.
     */
    private boolean backgroundsLoaded = false;
    private ArrayList<String> brushList = new ArrayList<>();
    /**
     * Stops loadBrushes from running again once its fixed list has been handed to the adapter.
     */
    private boolean brushesLoaded = false;
    private ImageAdapter brushAdapter;
    /**
     * Built in setupViews. getBrushRes is called with the tapped tile's list position, not its
     * path, so the order of entries in loadBrushes decides which position each tile passes.
     */
    private MagicBrushResources brushResLoader;
    private LinearLayout stickerLayout;
    private ImageView closeStickerButton;
    private ImageAdapter stickerAdapter;
    private LinearLayout backgroundLayout;
    private ImageView closeBackgroundButton;
    /**
     * The single snap-text overlay. It stays INVISIBLE while it holds no text, and is shown again
     * when result 555 brings back non-empty text.
     */
    private DragSnapTextView snapTextView;

    /*------------------ Views --------------------*/
    RelativeLayout stickerEditLayout;
    LinearLayout changeBackgroundButton;
    LinearLayout magicBrushButton;
    LinearLayout stickerButton;
    LinearLayout addTextButton;
    LinearLayout borderButton;
    LinearLayout changePhotoButton;
    LinearLayout bgColorButton;
    LinearLayout snapTextButton;
    /**
     * Created on first use by showProgress and reused afterwards.
     */
    ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to go fullscreen is only reported, and the screen is still built below.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            AdLogger.reportException(getActivityContext(), "MainActivity Init", ex);
        }
        setContentView(R.layout.activity_main);
        // With no action bar, nothing is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Without an "image_uri" extra there is nothing to edit, so the activity closes at once
        // and no views, listeners or ads are set up.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
            String file_path = getIntent().getExtras().getString("image_uri");
            AdLogger.log(logTag, "file_path::" + file_path);
            AnalyticsTracker.trackScreen(getActivityContext(), "Dashboard");
            // Must run before setupViews, because every list adapter built there receives
            // imageLoader.
            initImageLoader();
            setupViews(file_path);
            // Ads are loaded only while online. The panel loaders check the same online state
            // before adding remote items.
            if (AdPrefs.isOnline(getActivityContext())) {
                loadNativeAd();
                processDirectOrNormalAd();
            }
        } else {
            finish();
        }
    }

    /**
     * Fetches the image loader's shared singleton. An exception is only logged and leaves
     * imageLoader null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Wires every control to one of the listeners defined below. Each listener compares the
     * clicked view, so one listener serves both a panel's open button and its close button. Each
     * of the four panels starts GONE and gets a horizontal RecyclerView with an ImageAdapter, and
     * tapping a tile reads the item's path from the view's tag. Last, the given file is decoded
     * and added as the first sticker.
     */
    private void setupViews(String file_path) {
        rateImage = (ImageView) findViewById(R.id.imagerate);
        rateImage.setOnClickListener(rateClickListener);
        saveImage = (ImageView) findViewById(R.id.imagesave);
        saveImage.setOnClickListener(saveClickListener);

        changeBackgroundButton = (LinearLayout) findViewById(R.id.lay_change_background);
        changeBackgroundButton.setOnClickListener(backgroundClickListener);
        bgColorButton = (LinearLayout) findViewById(R.id.lay_bg_color);
        bgColorButton.setOnClickListener(bgColorClickListener);
        backgroundLayout = (LinearLayout) findViewById(R.id.layout_background);
        backgroundLayout.setVisibility(View.GONE);
        closeBackgroundButton = (ImageView) findViewById(R.id.img_close_background);
        closeBackgroundButton.setOnClickListener(backgroundClickListener);
        RecyclerView backgroundRecycler = (RecyclerView) findViewById(R.id.list_background);
        backgroundRecycler.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        backgroundAdapter = new ImageAdapter(getActivityContext(), imageLoader);
        backgroundRecycler.setAdapter(backgroundAdapter);
        backgroundAdapter.setOnItemClickListener(new ImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The tile's tag carries its path. A null or empty tag is ignored, so such a tile
                // does nothing.
                String file_path = (String) view.getTag();
                if (file_path != null && file_path.length() != 0) {
                    // this tile opens the image picker instead of applying a background
                    if (file_path.equalsIgnoreCase("drawable://2130837587")) {
                        try {
                            clearStickerEdit();
                            hideAllViews(null);
                            AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.btn_background));
                            // If storage permission is missing it is requested first. The picked
                            // image then goes through crop (292, then 393), is saved, and becomes
                            // the background.
                            requestBackgroundPick();
                        } catch (Exception ex) {
                            AdLogger.logException(ex);
                        }
                    } else {
                        // Any other tile is loaded by path and shown as the background.
                        applyBackground(file_path);
                    }
                }
            }
        });

        magicBrushButton = (LinearLayout) findViewById(R.id.lay_main_magic_brush);
        magicBrushButton.setOnClickListener(brushClickListener);
        brushDeleteButton = (ImageView) findViewById(R.id.img_brush_delete);
        brushDeleteButton.setOnClickListener(brushClickListener);
        brushUndoButton = (ImageView) findViewById(R.id.img_brush_undo);
        brushUndoButton.setOnClickListener(brushClickListener);
        closeBrushButton = (ImageView) findViewById(R.id.img_close_brush);
        closeBrushButton.setOnClickListener(brushClickListener);
        brushLayout = (LinearLayout) findViewById(R.id.layout_brush);
        brushLayout.setVisibility(View.GONE);
        RecyclerView brushRecycler = (RecyclerView) findViewById(R.id.list_brush);
        brushRecycler.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new ImageAdapter(getActivityContext(), imageLoader);
        brushRecycler.setAdapter(brushAdapter);
        brushAdapter.setOnItemClickListener(new ImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                String file_path = (String) view.getTag();
                if (file_path != null && file_path.length() != 0) {
                    // The brush changes 500 ms after the tap, through a Handler on the main
                    // thread. Clearing brushDisabled turns drawing on, and hideAllViews, the close
                    // button and back press turn it off again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Picks the brush by the tapped position, as loaded in loadBrushes.
                            // Position 0 is brush_w_a.
                            magicBrushView.setMagicBrushRes(brushResLoader.getBrushRes(getActivityContext(), position));
                            magicBrushView.brushDisabled = false;
                        }
                    }, 500);
                }
            }
        });

        stickerButton = (LinearLayout) findViewById(R.id.lay_main_sticker);
        stickerButton.setOnClickListener(stickerClickListener);
        closeStickerButton = (ImageView) findViewById(R.id.img_close_sticker);
        closeStickerButton.setOnClickListener(stickerClickListener);
        stickerLayout = (LinearLayout) findViewById(R.id.layout_sticker);
        stickerLayout.setVisibility(View.GONE);
        RecyclerView stickerRecycler = (RecyclerView) findViewById(R.id.list_sticker);
        stickerRecycler.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        stickerAdapter = new ImageAdapter(getActivityContext(), imageLoader);
        stickerRecycler.setAdapter(stickerAdapter);
        stickerAdapter.setOnItemClickListener(new ImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                String file_path = (String) view.getTag();
                if (file_path != null && file_path.length() != 0) {
                    // Loaded asynchronously. The sticker appears only when loading succeeds.
                    addStickerFromPath(file_path);
                }
            }
        });

        addTextButton = (LinearLayout) findViewById(R.id.lay_add_text);
        addTextButton.setOnClickListener(addTextClickListener);

        borderButton = (LinearLayout) findViewById(R.id.lay_main_border);
        borderButton.setOnClickListener(borderClickListener);
        closeBorderButton = (ImageView) findViewById(R.id.img_close_border);
        closeBorderButton.setOnClickListener(borderClickListener);
        borderLayout = (LinearLayout) findViewById(R.id.layout_border);
        borderLayout.setVisibility(View.GONE);
        RecyclerView borderRecycler = (RecyclerView) findViewById(R.id.list_border);
        borderRecycler.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        borderAdapter = new ImageAdapter(getActivityContext(), imageLoader);
        borderRecycler.setAdapter(borderAdapter);
        borderAdapter.setOnItemClickListener(new ImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                String file_path = (String) view.getTag();
                if (file_path != null && file_path.length() != 0) {
                    // Loads the tile's image and sets it as mainFrame's foreground.
                    applyBorder(file_path);
                }
            }
        });

        stickerEditLayout = (RelativeLayout) findViewById(R.id.lay_sticker_edit);
        // Starting with an empty container and an empty list keeps stickerViews and the
        // container's children matched before the first sticker is added.
        stickerEditLayout.removeAllViews();
        stickerViews.clear();

        mainFrame = (FrameLayout) findViewById(R.id.frm_main);
        backgroundImage = (ImageView) findViewById(R.id.img_bg);
        changePhotoButton = (LinearLayout) findViewById(R.id.lay_change_photo);
        changePhotoButton.setOnClickListener(changePhotoClickListener);

        brushResLoader = new MagicBrushResources(getActivityContext()).init(getActivityContext());
        magicBrushView = (MagicBrushView) findViewById(R.id.magic_brush_view);

        snapTextButton = (LinearLayout) findViewById(R.id.lay_photo_snap_text);
        snapTextButton.setOnClickListener(snapTextClickListener);
        snapTextView = (DragSnapTextView) findViewById(R.id.drag_snap_txt_view);
        // Starts with empty text and hidden. Result 555 fills it and makes it visible.
        snapTextView.settextandaddview("");
        snapTextView.setVisibility(View.INVISIBLE);
        snapTextView.setSnapListener(snapTextListener);
        if (file_path != null) {
            try {
                if (file_path.length() != 0) {
                    try {
                        // Decoded at full size from the path. decodeFile returns null for an
                        // unreadable file, in which case no sticker is added and the screen opens
                        // without the photo.
                        Bitmap exitingImage = BitmapFactory.decodeFile(file_path);
                        if (exitingImage != null) {
                            AdLogger.log(logTag, "decodeFile getHeight is " + exitingImage.getHeight());
                            AdLogger.log(logTag, "decodeFile getHeight is " + exitingImage.getWidth());
                            // The first sticker is selected as it is added, so it opens in edit
                            // mode.
                            addStickerFromBitmap(exitingImage);
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides one shared ProgressView. Hiding before it was ever created does nothing, and
     * all errors are only logged, so a progress problem never interrupts a load or a save.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                try {
                    if (progressView == null) {
                        progressView = new ProgressView(getActivityContext());
                    }
                    // Passes the colour resource id, not a resolved colour value.
                    progressView.setColor(R.color.progress_loader);
                    progressView.run();
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            } else {
                try {
                    if (progressView != null) {
                        progressView.dismiss();
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Merges two sources into borderList. First comes "border.json" from assets, parsed as a JSON
     * array of strings. Then, when online and the "meta_data" preference is non-empty and has a
     * non-null "border" key, the bordersDatas list parsed from the whole preference is added. For
     * example, 3 asset entries and 2 remote entries give 5 tiles with the asset ones first. A
     * malformed asset throws out before setItems, and the caller then leaves bordersLoaded false.
     */
    private void loadBorders() {
        borderList.clear();
        String response = readAssetFile("border.json");
        if (response != null && response.length() > 0) {
            AdLogger.log(logTag, "loadBorder response:" + response);
            TypeToken<ArrayList<String>> typeRef = new TypeToken<ArrayList<String>>() {
            };
            Type javatype = typeRef.getType();
            Gson jsonMapper = new Gson();
            ArrayList<String> data = jsonMapper.fromJson(response, javatype);
            if (data != null && !data.isEmpty()) {
                AdLogger.log(logTag, "borderArrayList:" + data.size());
                borderList.addAll(data);
            }
        }
        // The preference is read twice. An empty string means no remote data, and this block is
        // skipped.
        if (AdPrefs.isOnline(getActivityContext()) && AdPrefs.getPref(getActivityContext(), "meta_data", "").length() != 0) {
            String value = AdPrefs.getPref(getActivityContext(), "meta_data", "");
            AdLogger.log(logTag, "meta_data:" + value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                // Only the presence of the "border" key is checked here. The whole JSON string is
                // then mapped onto MetaDataCategory, and only bordersDatas is used.
                if (!jsonObject.isNull("border")) {
                    TypeToken<MetaDataCategory> typeRef = new TypeToken<MetaDataCategory>() {
                    };
                    Type javatype = typeRef.getType();
                    Gson jsonMapper = new Gson();
                    MetaDataCategory metaDataCategory = jsonMapper.fromJson(value, javatype);
                    if (metaDataCategory != null && metaDataCategory.bordersDatas != null && !metaDataCategory.bordersDatas.isEmpty()) {
                        AdLogger.log(logTag, "borderArrayList:" + metaDataCategory.bordersDatas.size());
                        borderList.addAll(metaDataCategory.bordersDatas);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Runs even when both sources gave nothing, so the panel opens with an empty list.
        borderAdapter.setItems(borderList);
    }

    /**
     * Opens a colour picker seeded with backgroundColor. Only OK stores the chosen colour and paints it
     * as a solid background bitmap. Live selection changes are ignored.
     */
    private void showColorPickerDialog() {
        try {
            // The wheel starts at the last confirmed colour. The empty selection listener means
            // moving the wheel changes nothing until OK is pressed.
            ColorPickerDialogBuilder.with(getActivityContext()).setTitle(R.string.title_choose_color).initialColor(backgroundColor).wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE).density(6).setOnColorSelectedListener(new OnColorSelectedListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                }
            }).setPositiveButton(R.string.btn_ok, new ColorPickerClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    dialog.dismiss();
                    // Stored so that the next opening of the picker starts from this colour.
                    backgroundColor = selectedColor;
                    AdLogger.log("check", "in textcolor text" + backgroundColor);
                    try {
                        // The colour is turned into a bitmap and goes through the same setter as
                        // image backgrounds, so it replaces any image background.
                        setBackgroundImage(AdPrefs.createColorBitmap(backgroundColor));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a whole asset into one buffer sized by available() and decodes it as UTF-8. On an
     * IOException, such as a missing asset, it returns null, and each caller treats that the same
     * as having no bundled items.
     */
    public String readAssetFile(String file) {
        // Create a byte array.
        byte[] buffer = null;
        // Create a InputStream to read the file into
        InputStream iS;
        String json = null;
        try {
            iS = getActivityContext().getAssets().open(file);
            int size = iS.available();
            buffer = new byte[size];
            iS.read(buffer);
            iS.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the background list in a fixed order: the picker tile, then the saved crop if there
     * is one, then "background.json", then the remote backgroundsDatas. With a saved crop and 4
     * asset entries, the list holds 6 items before any remote ones. The first entry must stay
     * identical to the string the tile click listener compares against, or tapping it would try to
     * load it as a background.
     */
    private void loadBackgrounds() {
        backgroundList.clear();
        backgroundList.add("drawable://2130837587");
        if (backgroundPath != null && backgroundPath.length() != 0) {
            backgroundList.add(backgroundPath);
        }
        String response = readAssetFile("background.json");
        if (response != null && response.length() > 0) {
            AdLogger.log(logTag, "loadBackgrounds response:" + response);
            TypeToken<ArrayList<String>> typeRef = new TypeToken<ArrayList<String>>() {
            };
            Type javatype = typeRef.getType();
            Gson jsonMapper = new Gson();
            ArrayList<String> data = jsonMapper.fromJson(response, javatype);
            if (data != null && !data.isEmpty()) {
                AdLogger.log(logTag, "backgroundArrayList:" + data.size());
                backgroundList.addAll(data);
            }
        }
        if (AdPrefs.isOnline(getActivityContext()) && AdPrefs.getPref(getActivityContext(), "meta_data", "").length() != 0) {
            String value = AdPrefs.getPref(getActivityContext(), "meta_data", "");
            AdLogger.log(logTag, "meta_data:" + value);

            try {
                JSONObject jsonObject = new JSONObject(value);
                // Remote backgrounds are added only when the "background" key is present and
                // non-null.
                if (!jsonObject.isNull("background")) {
                    TypeToken<MetaDataCategory> typeRef = new TypeToken<MetaDataCategory>() {
                    };
                    Type javatype = typeRef.getType();
                    Gson jsonMapper = new Gson();
                    MetaDataCategory metaDataCategory = jsonMapper.fromJson(value, javatype);
                    if (metaDataCategory != null && metaDataCategory.backgroundsDatas != null && !metaDataCategory.backgroundsDatas.isEmpty()) {
                        AdLogger.log(logTag, "backgroundArrayList:" + metaDataCategory.backgroundsDatas.size());
                        backgroundList.addAll(metaDataCategory.backgroundsDatas);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        backgroundAdapter.setItems(backgroundList);
    }

    private void loadBrushes() {
        try {
            brushList.clear();
            brushList.add("assets://MagicBrush/brush_w_a.png");
            brushList.add("assets://MagicBrush/brush_w_b.png");
            brushList.add("assets://MagicBrush/brush_w_c.png");
            brushList.add("assets://MagicBrush/brush_w_d.png");
            brushList.add("assets://MagicBrush/brush_w_e.png");
            brushList.add("assets://MagicBrush/brush_w_f.png");
            brushList.add("assets://MagicBrush/brush_w_g.png");
            brushList.add("assets://MagicBrush/brush_w_h.png");
            brushList.add("assets://MagicBrush/brush_a.png");
            brushList.add("assets://MagicBrush/brush_b.png");
            brushList.add("assets://MagicBrush/brush_c.png");
            brushList.add("assets://MagicBrush/brush_d.png");
            brushList.add("assets://MagicBrush/brush_e.png");
            brushList.add("assets://MagicBrush/brush_f.png");
            brushList.add("assets://MagicBrush/brush_g.png");
            brushList.add("assets://MagicBrush/brush_h.png");
            brushList.add("assets://MagicBrush/brush_i.png");
            brushList.add("assets://MagicBrush/brush_j.png");
            brushList.add("assets://MagicBrush/brush_k.png");
            brushList.add("assets://MagicBrush/brush_l.png");
            brushAdapter.setItems(brushList);
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Removes the path from the memory and disk caches first, so loadImage decodes the file again
     * instead of returning a stored bitmap. Progress is shown on start and hidden on failure,
     * cancel and success, and only success changes the border.
     */
    private void applyBorder(String file_path) {
        AdLogger.log(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                AdLogger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AdLogger.log(logTag, "Image Loaded");
                showProgress(false);
                setBorderForeground(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * The frame's foreground is drawn over all of its children, so the border lies above the
     * background, stickers and brush, and it is included in the saved capture. A null bitmap
     * leaves the previous border in place.
     */
    private void setBorderForeground(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mainFrame.setForeground(drawable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any earlier delete dialog is closed first, so only one exists at a time. The dialog cannot
     * be cancelled by touching outside or pressing back, so the user must choose Delete or Cancel.
     * Delete removes every child view of the snap text and hides it, and the overlay stays hidden
     * until result 555 shows it again.
     */
    public void showDeleteSnapTextDialog(Activity activity) {
        try {
            dismissDeleteDialog();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AdPrefs.getDialogContext(activity));
            alertDialogBuilder.setMessage(R.string.msg_delete_snap_text_view);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.btn_del, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                        Toast.makeText(getActivityContext(), R.string.msg_deleted_successfully, Toast.LENGTH_SHORT).show();
                        snapTextView.removeAllViews();
                        snapTextView.invalidate();
                        if (snapTextView.getVisibility() == View.VISIBLE) {
                            snapTextView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (dialogInterface != null) {
                        try {
                            dialogInterface.dismiss();
                        } catch (Exception ex) {
                            AdLogger.logException(ex);
                        }
                    }
                }
            });
            deleteDialog = alertDialogBuilder.create();
            deleteDialog.show();
            // The buttons are recoloured only after show(), because AlertDialog creates its
            // buttons when it is shown and getButton returns null before that.
            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Dismisses the dialog if it is showing, cancels it, and drops the reference, so a later call
     * does nothing.
     */
    private void dismissDeleteDialog() {
        try {
            if (deleteDialog != null) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                deleteDialog.cancel();
                deleteDialog = null;
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * With permission granted, the picker opens now. Otherwise the request code lets
     * onRequestPermissionsResult resume the same step after the user answers.
     */
    private void requestBackgroundPick() {
        if (hasStoragePermission()) {
            requestBackgroundPickIntent();
        } else {
            requestStoragePermission(Constants.PERMISSION_PICK_BACKGROUND);
        }
    }

    /**
     * Same pattern as requestBackgroundPick, but it leads into the photo chain (494, then crop,
     * then eraser, then sticker).
     */
    private void requestPhotoChange() {
        if (hasStoragePermission()) {
            requestPhotoChangeIntent();
        } else {
            requestStoragePermission(Constants.PERMISSION_PICK_PHOTO);
        }
    }

    /**
     * Checks the permission again rather than reading grantResults. A denial leaves the screen as
     * it was, with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Constants.PERMISSION_PICK_BACKGROUND) {
            if (hasStoragePermission()) {
                requestBackgroundPickIntent();
            }
        } else if (requestCode == Constants.PERMISSION_PICK_PHOTO) {
            if (hasStoragePermission()) {
                requestPhotoChangeIntent();
            }
        }
    }

    /**
     * Each press closes at most one open panel, checked in the order brush, background, border,
     * sticker. Only when none is open does the activity close with RESULT_CANCELED. Closing the
     * brush panel also stops drawing.
     */
    @Override
    public void onBackPressed() {
        if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
            magicBrushView.brushDisabled = true;
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        } else if (borderLayout.getVisibility() == View.VISIBLE) {
            borderLayout.setVisibility(View.GONE);
        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            stickerLayout.setVisibility(View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Hides every panel except requestView and leaves requestView's own visibility alone, so the
     * caller can toggle it next. For example, with the brush panel open,
     * hideAllViews(stickerLayout) hides the brush panel, and the caller then shows the sticker
     * panel. Both branches turn brush drawing off, and a null argument hides all four panels.
     */
    public void hideAllViews(View requestView) {
        if (requestView != null) {
            magicBrushView.brushDisabled = true;
            if (requestView != backgroundLayout) {
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    backgroundLayout.setVisibility(View.GONE);
                }
            }
            if (requestView != brushLayout) {
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                }
            }
            if (requestView != stickerLayout) {
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    stickerLayout.setVisibility(View.GONE);
                }
            }
            if (requestView != borderLayout) {
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.setVisibility(View.GONE);
                }
            }
        } else {
            magicBrushView.brushDisabled = true;
            if (backgroundLayout.getVisibility() == View.VISIBLE) {
                backgroundLayout.setVisibility(View.GONE);
            }
            if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
            if (stickerLayout.getVisibility() == View.VISIBLE) {
                stickerLayout.setVisibility(View.GONE);
            }
            if (borderLayout.getVisibility() == View.VISIBLE) {
                borderLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps the bitmap in a new StickerView that fills the edit layout and is centred in it. The
     * sticker is added to the layout and to stickerViews, then selected, which takes the previous
     * sticker out of edit mode. Deleting removes it from both the layout and the list. A null
     * bitmap adds nothing.
     */
    public void addStickerFromBitmap(Bitmap photoImg) {
        if (photoImg != null) {
            try {
                final StickerView sticker = new StickerView(this);
                sticker.setBitmap(photoImg);
                sticker.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDelete() {
                        stickerViews.remove(sticker);
                        stickerEditLayout.removeView(sticker);
                    }

                    @Override
                    public void onEdit(StickerView editedSticker) {
                        // Moves edit mode from the current sticker to the one the user touched.
                        selectedSticker.setInEdit(false);
                        selectedSticker = editedSticker;
                        selectedSticker.setInEdit(true);
                    }
                });
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerEditLayout.addView(sticker, params);
                stickerViews.add(sticker);
                selectSticker(sticker);
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        }
    }

    /**
     * Exactly one sticker is left in edit mode. The previous one is switched off before the new
     * one is switched on.
     */
    private void selectSticker(StickerView sticker) {
        try {
            if (selectedSticker != null) {
                selectedSticker.setInEdit(false);
            }
            selectedSticker = sticker;
            sticker.setInEdit(true);
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Takes the selected sticker out of edit mode before another tool opens or the frame is
     * captured, but keeps the reference so the next selection still switches it off.
     */
    public void clearStickerEdit() {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
    }

    /**
     * Loads the image for the URI asynchronously and adds it as a sticker on success. A failed or
     * cancelled load only hides the progress, and the user gets no message.
     */
    public void addStickerFromPath(String file_path) {
        AdLogger.log(logTag, "sticker_path:" + file_path);
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap photoImg) {
                showProgress(false);
                if (photoImg != null) {
                    AdLogger.log(logTag, " photoImg.getHeight():" + photoImg.getHeight());
                    AdLogger.log(logTag, "photoImg.getWidth():" + photoImg.getWidth());
                    addStickerFromBitmap(photoImg);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }
        });
    }

    /**
     * Same merge as loadBorders: "stickers.json" from assets first, then the remote stickersDatas
     * when online and the "stickers" key is present, and the result goes into stickerList.
     */
    private void loadStickers() {
        stickerList.clear();
        String response = readAssetFile("stickers.json");
        if (response != null && response.length() > 0) {
            AdLogger.log(logTag, "loadstickers response:" + response);
            TypeToken<ArrayList<String>> typeRef = new TypeToken<ArrayList<String>>() {
            };
            Type javatype = typeRef.getType();
            Gson jsonMapper = new Gson();
            ArrayList<String> data = jsonMapper.fromJson(response, javatype);
            if (data != null && !data.isEmpty()) {
                AdLogger.log(logTag, "stickersArrayList:" + data.size());
                stickerList.addAll(data);
            }
        }
        if (AdPrefs.isOnline(getActivityContext()) && AdPrefs.getPref(getActivityContext(), "meta_data", "").length() != 0) {
            String value = AdPrefs.getPref(getActivityContext(), "meta_data", "");
            AdLogger.log(logTag, "meta_data:" + value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (!jsonObject.isNull("stickers")) {
                    TypeToken<MetaDataCategory> typeRef = new TypeToken<MetaDataCategory>() {
                    };
                    Type javatype = typeRef.getType();
                    Gson jsonMapper = new Gson();
                    MetaDataCategory metaDataCategory = jsonMapper.fromJson(value, javatype);
                    if (metaDataCategory != null && metaDataCategory.stickersDatas != null && !metaDataCategory.stickersDatas.isEmpty()) {
                        AdLogger.log(logTag, "stickersArrayList:" + metaDataCategory.stickersDatas.size());
                        stickerList.addAll(metaDataCategory.stickersDatas);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        stickerAdapter.setItems(stickerList);
    }

    /**
     * The cache is cleared because a cropped background is always saved under backgroundFileName,
     * so its URI stays the same from one crop to the next. A cached copy would otherwise bring
     * back the previous picture. Progress shows on start and hides in every other callback.
     */
    private void applyBackground(String file_path) {
        AdLogger.log(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                AdLogger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AdLogger.log(logTag, "Image Loaded");
                showProgress(false);
                setBackgroundImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * A null bitmap is ignored and the old background stays. If setting the bitmap throws, the
     * user sees a load-failure toast.
     */
    private void setBackgroundImage(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                backgroundImage.setImageBitmap(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivityContext(), R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Progress is hidden first because both picker launchers show it before starting the picker,
     * and it must also go away when the user cancels. The request codes form these chains: 888
     * then 444 makes a text sticker; 292 then 393 makes a background; 494 then 595 then 696 makes
     * a sticker from a photo; 555 edits the snap text; 666 is the share screen. A result that is
     * not RESULT_OK ends its chain with no message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showProgress(false);
        if (requestCode == 444) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                String sticker_path = data.getStringExtra("text_path");
                if (sticker_path != null && sticker_path.length() != 0) {
                    try {
                        // The text image comes back as a file path and is decoded at full size. If
                        // it cannot be decoded, no sticker is added.
                        Bitmap exitingImage = BitmapFactory.decodeFile(sticker_path);
                        if (exitingImage != null) {
                            AdLogger.log(logTag, "decodeFile getHeight is " + exitingImage.getHeight());
                            AdLogger.log(logTag, "decodeFile getHeight is " + exitingImage.getWidth());
                            addStickerFromBitmap(exitingImage);
                        }
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            }
        } else if (requestCode == 888) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("shayari_path") && data.getExtras().containsKey("shayari_category")) {
                String category = data.getStringExtra("shayari_category");
                String shayari_text = data.getStringExtra("shayari_path");
                // Both extras must be present and non-empty. The chosen text and its category are
                // passed on to TextActivity, whose result comes back as code 444.
                if (category != null && category.length() != 0 && shayari_text != null && shayari_text.length() != 0) {
                    try {
                        AdLogger.log(logTag, "shayari_path:" + shayari_text);
                        AdLogger.log(logTag, "shayari_category:" + category);
                        Intent intent = new Intent(getActivityContext(), TextActivity.class);
                        intent.putExtra("edttext_path", shayari_text);
                        intent.putExtra("shayari_category", category);
                        startActivityWithAd(getActivityContext(), intent, 444);
                    } catch (Exception ex) {
                        AdLogger.logException(ex);
                    }
                }
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri tmp_fileUri = data.getData();
                    AdLogger.log(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());
                    // pickedFile is replaced only when PathUtils resolves a non-empty path.
                    // startBackgroundCrop then checks that the file exists before cropping.
                    String filePath = PathUtils.getPath(getActivityContext(), tmp_fileUri);
                    if (filePath != null && filePath.length() != 0) {
                        AdLogger.log(logTag, "selectedImagePath : " + filePath);
                        pickedFile = new File(filePath);
                        AdLogger.log(logTag, "fileUri : " + pickedFile.getAbsolutePath());
                    }
                }
                startBackgroundCrop();
            }
        } else if (requestCode == 494) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri tmp_fileUri = data.getData();
                    AdLogger.log(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());
                    String filePath = PathUtils.getPath(getActivityContext(), tmp_fileUri);
                    if (filePath != null && filePath.length() != 0) {
                        AdLogger.log(logTag, "selectedImagePath : " + filePath);
                        pickedFile = new File(filePath);
                        AdLogger.log(logTag, "fileUri : " + pickedFile.getAbsolutePath());
                    }
                }
                startPhotoCrop();
            }
        } else if (requestCode == 393) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("cropp_path")) {
                String file_path = data.getStringExtra("cropp_path");
                if (file_path != null && file_path.length() != 0) {
                    AdLogger.log(logTag, "cropp_path::" + file_path);
                    try {
                        // The earlier background file is deleted first, because the new crop is
                        // written under the same name.
                        deleteInternalFile(backgroundFileName);
                        Bitmap bitmap = BitmapUtils.getInstance().loadBitmap(getActivityContext(), file_path);
                        if (bitmap != null) {
                            // The saved file's absolute path is turned into a file URI for the
                            // image loader and kept as backgroundPath.
                            file_path = "file:///" + saveBitmapToFile(bitmap, backgroundFileName);
                            backgroundPath = file_path;
                            // Makes the background list rebuild on the next opening, so the new
                            // crop appears as the second tile.
                            backgroundsLoaded = false;
                            applyBackground(file_path);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 595) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("cropp_path")) {
                String file_path = data.getStringExtra("cropp_path");
                if (file_path != null && file_path.length() != 0) {
                    AdLogger.log(logTag, "cropp_path::" + file_path);
                    // The cropped photo goes on to the eraser, which answers with code 696.
                    startEraser(file_path);
                }
            }
        } else if (requestCode == 696) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("erase_path")) {
                String file_path = data.getStringExtra("erase_path");
                if (file_path != null && file_path.length() != 0) {
                    AdLogger.log(logTag, "erase_path::" + file_path);
                    // The eraser returns a bare path. The file URI prefix lets the image loader
                    // load it as a sticker.
                    file_path = "file:///" + file_path;
                    addStickerFromPath(file_path);
                }
            }
        } else if (requestCode == 555) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edttext_path")) {
                String snap_text = data.getStringExtra("edttext_path");
                try {
                    // Non-empty text shows the overlay with that text. Empty text hides the
                    // overlay, which works like a delete.
                    if (snap_text != null && snap_text.length() != 0) {
                        Toast.makeText(getActivityContext(), "Long Press To Delete Snap Text", Toast.LENGTH_SHORT).show();
                        if (snapTextView.getVisibility() == View.INVISIBLE) {
                            snapTextView.setVisibility(View.VISIBLE);
                        }
                        snapTextView.settextandaddview(snap_text);
                    } else {
                        snapTextView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        } else if (requestCode == 666) {
            // An OK from the share screen ends the editing session and closes this activity too.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == Constants.CHOOSER_REQUEST_CODE) {
            // Returning from the chooser only triggers the ad step.
            processAd();
        }
    }


    /*-------------------------Listeners----------------------------*/

    View.OnClickListener borderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The open button shows an ad, takes the sticker out of edit mode, fills the list on
            // first use, hides the other panels and then toggles this one. Pressing it again while
            // the panel is open closes it.
            if (view == borderButton) {
                processAd();
                clearStickerEdit();
                try {
                    if (!bordersLoaded) {
                        loadBorders();
                        bordersLoaded = true;
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
                hideAllViews(borderLayout);
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.setVisibility(View.GONE);
                } else {
                    borderLayout.setVisibility(View.VISIBLE);
                }
            } else if (view == closeBorderButton) {
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /*-------------------------Listeners----------------------------*/

    SnapTextListener snapTextListener = new SnapTextListener() {
        @Override
        public void onLongPress() {
            // A long press asks before removing the snap text.
            showDeleteSnapTextDialog(getActivityContext());
        }

        @Override
        public void onTextClick(TextView whichView) {
            // Opens the text editor with the current snap text. The result returns as 555 and
            // replaces the text.
            try {
                Intent intent = new Intent(getActivityContext(), EditTextDialogActivity.class);
                intent.putExtra("edit_text", snapTextView.getSnapText());
                intent.putExtra("drag_snap_text", true);
                startActivityWithAd(getActivityContext(), intent, 555);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Background colour is chosen through the dialog in showColorPickerDialog. All panels
     * close first.
     */
    View.OnClickListener bgColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No panel or loaded state changes apart from closing the panels. The colour is
            // applied only from the dialog's OK button.
            if (v == bgColorButton) {
                processAd();
                clearStickerEdit();
                hideAllViews(null);
                showColorPickerDialog();
            }
        }
    };
    View.OnClickListener snapTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same editor launch as tapping the snap text, but sticker edit mode and open panels
            // are closed first.
            if (v == snapTextButton) {
                clearStickerEdit();
                hideAllViews(null);
                try {
                    Intent intent = new Intent(getActivityContext(), EditTextDialogActivity.class);
                    intent.putExtra("edit_text", snapTextView.getSnapText());
                    intent.putExtra("drag_snap_text", true);
                    startActivityWithAd(getActivityContext(), intent, 555);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same toggle pattern as the border button. The list is rebuilt whenever
            // backgroundsLoaded has been reset by a new crop.
            if (view == changeBackgroundButton) {
                processAd();
                clearStickerEdit();
                try {
                    if (!backgroundsLoaded) {
                        loadBackgrounds();
                        backgroundsLoaded = true;
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
                hideAllViews(backgroundLayout);
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    backgroundLayout.setVisibility(View.GONE);
                } else {
                    backgroundLayout.setVisibility(View.VISIBLE);
                }
            } else if (view == closeBackgroundButton) {
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    backgroundLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    View.OnClickListener brushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opening the brush panel does not enable drawing, because hideAllViews turns it off.
            // Drawing starts only after a brush tile is tapped.
            if (view == magicBrushButton) {
                processAd();
                clearStickerEdit();
                try {
                    if (!brushesLoaded) {
                        loadBrushes();
                        brushesLoaded = true;
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
                hideAllViews(brushLayout);
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                } else {
                    brushLayout.setVisibility(View.VISIBLE);
                }
            } else if (view == brushDeleteButton) {
                // Delete and undo act on the brush strokes only. Stickers and the background are
                // not affected.
                magicBrushView.clearBrush();
            } else if (view == brushUndoButton) {
                magicBrushView.undo();
            } else if (view == closeBrushButton) {
                // Drawing is switched off together with hiding the panel, matching what the back
                // press does.
                magicBrushView.brushDisabled = true;
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == rateImage) {
                try {
                    clearStickerEdit();
                    hideAllViews(null);
                    // When offline, the user gets a message instead of the rating page.
                    if (!AdPrefs.isOnline(getActivityContext())) {
                        alertHelper.showMessage(getActivityContext(), getString(R.string.msg_connection_not_available));
                    } else {
                        AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                        AdConfig.rateApp(getActivityContext());
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        }
    };
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Open panels are hidden before capture, but panels are outside mainFrame in this
            // layout only if the layout puts them there. The capture covers mainFrame alone.
            if (view == saveImage) {
                try {
                    clearStickerEdit();
                    hideAllViews(null);
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Dashboard", "Save");
                    // The whole main frame is captured: background, border foreground, stickers
                    // and brush. Callers call clearStickerEdit first so the selected sticker is
                    // not in edit mode when captured. The frame is drawn here, on the main thread;
                    // only the file is written in the background.
                    new SaveImageTask().execute(AdPrefs.captureView(mainFrame));
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        }
    };
    View.OnClickListener stickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same toggle pattern as the border button, backed by stickerList and stickersLoaded.
            if (view == stickerButton) {
                processAd();
                clearStickerEdit();
                try {
                    if (!stickersLoaded) {
                        loadStickers();
                        stickersLoaded = true;
                    }
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
                hideAllViews(stickerLayout);
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    stickerLayout.setVisibility(View.GONE);
                } else {
                    stickerLayout.setVisibility(View.VISIBLE);
                }
            } else if (view == closeStickerButton) {
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    stickerLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == addTextButton) {
                clearStickerEdit();
                hideAllViews(null);
                try {
                    // Starts the text flow. Result 888 forwards the chosen text to TextActivity,
                    // whose image returns through 444 as a new sticker.
                    Intent intent = new Intent(getActivityContext(), ShayariTypeDialogActivity.class);
                    startActivityWithAd(getActivityContext(), intent, 888);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener changePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == changePhotoButton) {
                try {
                    clearStickerEdit();
                    hideAllViews(null);
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.btn_change_photo));
                    // Starts the photo chain, whose end result is added as a new sticker rather
                    // than replacing the current one.
                    requestPhotoChange();
                } catch (Exception ex) {
                    AdLogger.logException(ex);
                }
            }
        }
    };
    /**
     * Resolves to the runtime class's simple name and is used as the log tag throughout.
     */
    private String logTag = this.getClass().getSimpleName();
    private AlertHelper alertHelper = new AlertHelper();
    boolean pendingFlag = false;
    private AlertDialog deleteDialog;
    /**
     * The last picked image file. The background and photo chains share it, so whichever pick ran
     * last decides what the next crop uses.
     */
    File pickedFile;
    /**
     * Seeds the colour picker and is replaced whenever the user confirms a colour.
     */
    private int backgroundColor = 0x80FFA86F;
    private int imageQuality = 100;
    private String imageFormat = "jpg";
    /**
     * Computed once when the activity is constructed, from whole seconds: 12,345,678 ms becomes
     * 12345. Every save from the same activity instance therefore passes the same name.
     */
    private String saveFileName = "Cut Paste Photo Editor_" + System.currentTimeMillis() / 1000L;
    /**
     * Mirrors the stickers inside stickerEditLayout. Stickers are added and removed from both
     * together.
     */
    private ArrayList<View> stickerViews = new ArrayList<>();
    private ArrayList<String> stickerList = new ArrayList<>();
    boolean stickersLoaded = false;
    /**
     * A fixed name inside the app's internal files directory, so each new background crop replaces
     * the previous file.
     */
    public String backgroundFileName = "background.jpg";

    /**
     * Receives the frame bitmap already drawn on the main thread. Only the file write happens in
     * doInBackground, and onPostExecute hands the resulting path to openShareScreen on the main
     * thread.
     */
    private class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... frameCaptures) {
            return captureAndSave(frameCaptures);
        }

        @Override
        protected void onPostExecute(String file_path) {
            openShareScreen(file_path);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * Only the first bitmap is used. It returns null when the bitmap is null or saving throws,
         * and the exception is reported.
         */
        protected String captureAndSave(Bitmap... frameCaptures) {
            String filePath = null;
            try {
                Bitmap viewBitmap = frameCaptures[0];
                if (viewBitmap != null) {
                    filePath = AdPrefs.saveBitmap(getActivityContext(), viewBitmap, saveFileName, imageQuality, imageFormat);
                }
            } catch (Exception ex) {
                AdLogger.reportException(getActivityContext(), "SaveFilesTask", ex);
            }
            return filePath;
        }

        /**
         * A null or empty path, meaning a failed save, only hides the progress. The failure toast
         * appears only if starting the share screen throws. The share screen's OK result (666)
         * closes this activity.
         */
        protected void openShareScreen(String result) {
            super.onPostExecute(result);
            try {
                showProgress(false);
                if (result != null && result.length() != 0) {
                    Intent intent = new Intent(getActivityContext(), ShareActivity.class);
                    intent.putExtra("image_uri", result);
                    intent.putExtra("from_main", true);
                    startActivityWithAd(getActivityContext(), intent, 666);
                }
            } catch (Exception ex) {
                Toast.makeText(getActivityContext(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                AdLogger.logException(ex);
            }
        }
    }

    public void requestBackgroundPickIntent() {
        try {
            showProgress(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 292);
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Same picker as the background one, but the result code 494 sends the image into the photo
     * and eraser chain.
     */
    public void requestPhotoChangeIntent() {
        try {
            showProgress(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 494);
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    /**
     * Crops pickedFile for use as a background, with the result coming back as 393. If no file was
     * resolved or it no longer exists, a message is shown and the chain stops.
     */
    public void startBackgroundCrop() {
        if (pickedFile != null && pickedFile.exists()) {
            String file_path = pickedFile.getAbsolutePath();
            AdLogger.log(logTag, "file_path::" + file_path);
            try {
                Intent intent = new Intent(getActivityContext(), CropActivity.class);
                intent.putExtra("image_uri", file_path);
                startActivityWithAd(getActivityContext(), intent, 393);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            alertHelper.showMessage(getActivityContext(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Crops the picked file for cutting out (result 595). The missing-file rule is the same as in
     * startBackgroundCrop.
     */
    public void startPhotoCrop() {
        if (pickedFile != null && pickedFile.exists()) {
            String file_path = pickedFile.getAbsolutePath();
            AdLogger.log(logTag, "file_path::" + file_path);
            try {
                Intent intent = new Intent(getActivityContext(), CropActivity.class);
                intent.putExtra("image_uri", file_path);
                // The crop result comes back as 595 and is then passed to the eraser.
                startActivityWithAd(getActivityContext(), intent, 595);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            alertHelper.showMessage(getActivityContext(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * The eraser's result comes back as 696 and becomes a new sticker.
     */
    public void startEraser(String file_path) {
        try {
            Intent intent = new Intent(getActivityContext(), EraserActivity.class);
            intent.putExtra("image_uri", file_path);
            startActivityWithAd(getActivityContext(), intent, 696);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works only inside the app's internal files directory. A missing file is skipped, and the
     * result of delete is not checked.
     */
    private void deleteInternalFile(String filename) {
        try {
            File path = getFilesDir();
            File file = new File(path, filename);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always writes JPEG at quality 100, whatever the file name's extension. An IOException is
     * passed on, so the caller keeps no path to a partial or absent file.
     */
    private String saveBitmapToFile(Bitmap bitmap, String filename) throws IOException {
        File path = getFilesDir();
        File file = new File(path, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The file is written through a stream in getFilesDir, so the saved background stays
            // private to the app.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        AdPrefs.scanFile(getActivityContext(), file);
        AdLogger.log(logTag, "save_path:" + file.getAbsolutePath());
        // The absolute path is returned bare, and the caller adds the file URI prefix.
        return file.getAbsolutePath();
    }

}
