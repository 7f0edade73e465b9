/*
 * Lets the user style a line of text and save it as a PNG whose path goes back to the calling
 * screen. onCreate wires the menu buttons to one click listener and reads the starting caption and
 * text mode from the launching intent. It then fills the font list from the asset folder that mode
 * selects. Size, font face, style, colour and texture all change previewText. Colour and texture
 * are both set as the shader on its paint, so whichever was applied last is what shows. Caption
 * edits happen in separate activities whose results come back through onActivityResult and may
 * switch the mode.
 */
package com.valratro.fivexdesigns;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.fivex.cutpaste.photoeditor.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import android.support.v7.app.AlertDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.gaudesigns.adapter.FontFaceAdapter;
import com.valratro.gaudesigns.adapter.ImageAdapter;
import com.valratro.gaudesigns.analytics.AnalyticsTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseAdActivity, which supplies the inherited members used below: permissionHelper,
 * getActivityContext, hasStoragePermission, requestStoragePermission, startActivityWithAd and the
 * ad calls processAd, loadNativeAd and processDirectOrNormalAd.
 */
public class TextActivity extends BaseAdActivity {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private String logTag = getClass().getSimpleName();
    ImageLoader imageLoader;
    ProgressView progressView;
    private ImageView doneButton;
    LinearLayout addTextButton;
    LinearLayout hindiTextButton;
    private FrameLayout textContainer;
    private TextView previewText;
    private LinearLayout fontFaceLayout;
    LinearLayout fontFaceButton;
    LinearLayout fontColorButton;
    LinearLayout fontTextureButton;
    LinearLayout fontStyleButton;

    private FontFaceAdapter fontFaceAdapter;
    private ImageAdapter textureAdapter;

    /**
     * Starts at 30 and changes only through the size seek bar. applyGradientColor also reads it to
     * place its gradient, using the size in effect when a colour is picked.
     */
    private int textSize = 30;
    /**
     * Chooses the asset folder for fonts ("HindiFonts" when true, "Fonts" otherwise) and which of
     * the two add-text buttons is visible. It is set in onCreate from the intent and reset by
     * results for request codes 555 and 777.
     */
    private boolean hindiMode = false;

    /**
     * The listener can be shared between seek bars, but it only reacts to seek_bar_text_size. The
     * progress value becomes the text size directly; setTextSize(float) reads it as scaled pixels.
     * For example, a progress of 45 sets textSize to 45, and a progress of 0 makes the text
     * vanish.
     */
    SeekBar.OnSeekBarChangeListener textSizeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            switch (seekBar.getId()) {
                case R.id.seek_bar_text_size:
                    textSize = progress;
                    previewText.setTextSize(textSize);
                    break;
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Cleared and refilled from a single asset folder each time the mode is set, so the font
     * adapter never holds names from both folders at once.
     */
    private ArrayList<String> fontNames = new ArrayList<String>();

    /**
     * When offline, shows the connection message instead. When online, logs an analytics event and
     * calls AdConfig.rateApp. Any exception is logged rather than thrown.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            try {
                if (!AdPrefs.isOnline(getActivityContext())) {
                    permissionHelper.showMessage(getActivityContext(), getString(R.string.msg_connection_not_available));
                } else {
                    AnalyticsTracker.logEvent(getActivityContext(), "Google Play Store", "Cropper", getString(R.string.btn_rate_us));
                    AdConfig.rateApp(getActivityContext());
                }

            } catch (Exception e) {
                AdLogger.logException(e);
            }
        }
    };
    private LinearLayout textureLayout;
    private ImageView closeFontFaceButton;
    private ImageView closeTextureButton;
    /**
     * Handles every menu button and both panel close buttons. Storage permission is checked first.
     * If it is missing, the click only requests it with Constants.REQUEST_PERMISSION and does
     * nothing else, even on a close button, so the user must tap again after granting.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            boolean isPermissionHandled = false;
            if (!hasStoragePermission()) {
                requestStoragePermission(Constants.REQUEST_PERMISSION);
                isPermissionHandled = true;
            }
            if (!isPermissionHandled) {
                if (v == doneButton) {
                    // The output name is fixed, so every Done overwrites the same file in
                    // app-private storage; saveTextImage reads outputFile, so it
                    // must be set before that call.
                    outputFile = new File(getFilesDir(), "Text_1.png");
                    Intent intent = new Intent();
                    // The caller receives the absolute path of the PNG under "text_path".
                    intent.putExtra("text_path", saveTextImage());
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (v == addTextButton) {
                    try {
                        // Closes both panels before leaving the screen. The current caption goes
                        // out under "edit_text". Request code 555 is matched in onActivityResult,
                        // where an accepted result switches to the "Fonts" list.
                        hideAllViews(null);
                        Intent intent = new Intent(getActivityContext(), EditTextDialogActivity.class);
                        intent.putExtra("edit_text", previewText.getText().toString());
                        startActivityWithAd(getActivityContext(), intent, 555);
                    } catch (Exception e) {
                        AdLogger.logException(e);
                    }
                } else if (v == hindiTextButton) {
                    try {
                        hideAllViews(null);
                        Intent intent = new Intent(getActivityContext(), HindiKeyboardActivity.class);
                        intent.putExtra("edit_text", previewText.getText().toString());
                        // Same flow as the add-text branch, but request code 777 makes an accepted
                        // result switch to the "HindiFonts" list.
                        startActivityWithAd(getActivityContext(), intent, 777);
                    } catch (Exception e) {
                        AdLogger.logException(e);
                    }
                } else if (v == fontFaceButton) {
                    processAd();
                    // Passing fontFaceLayout closes only the texture panel and leaves this panel
                    // to the toggle below, so a second tap on the same button hides it again.
                    hideAllViews(fontFaceLayout);
                    if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                        fontFaceLayout.setVisibility(View.GONE);
                    } else {
                        fontFaceLayout.setVisibility(View.VISIBLE);
                    }
                } else if (v == closeFontFaceButton) {
                    if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                        fontFaceLayout.setVisibility(View.GONE);
                    }
                } else if (v == fontColorButton) {
                    processAd();
                    hideAllViews(null);
                    // Both panels are closed first so the colour dialog is not shown over an open
                    // list.
                    showColorPickerDialog();
                } else if (v == fontTextureButton) {
                    processAd();
                    try {
                        // The texture list is built once per activity instance because
                        // loadTextures appends to textureNames; calling it again would
                        // duplicate entries.
                        if (!texturesLoaded) {
                            loadTextures();
                            texturesLoaded = true;
                        }
                    } catch (Exception e) {
                        AdLogger.logException(e);
                    }
                    // Same toggle pattern as the font panel, keeping at most one of the two panels
                    // open.
                    hideAllViews(textureLayout);
                    if (textureLayout.getVisibility() == View.VISIBLE) {
                        textureLayout.setVisibility(View.GONE);
                    } else {
                        textureLayout.setVisibility(View.VISIBLE);
                    }
                } else if (v == closeTextureButton) {
                    if (textureLayout.getVisibility() == View.VISIBLE) {
                        textureLayout.setVisibility(View.GONE);
                    }
                } else if (v == fontStyleButton) {
                    processAd();
                    hideAllViews(null);
                    // Opens a fresh style dialog; showFontStyleDialog dismisses any earlier one
                    // first.
                    showFontStyleDialog();
                }
            }
        }
    };
    /**
     * Set only after loadTextures returns without throwing. If it throws, the flag stays false and
     * the next tap on the texture button runs it again.
     */
    private boolean texturesLoaded = false;
    /**
     * Texture strings from the bundled asset list, followed by any from the saved meta data. Every
     * entry is later handed to the image loader as a URI.
     */
    private ArrayList<String> textureNames = new ArrayList<String>();
    /**
     * ARGB colour shown first in the picker. It is replaced when the user confirms a colour, and
     * the text is not tinted with it until then.
     */
    private int textColor = 0x80FFA86F;
    /**
     * Keeps at most one style dialog alive, so dismissStyleDialog can close the previous one
     * before a new one is built.
     */
    private AlertDialog styleDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Window flags are set before setContentView. A failure here is reported and the
            // screen still opens, just not fullscreen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            AdLogger.reportException(getActivityContext(), "TextActivity Init", e);
        }
        // Must come before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_text);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        AnalyticsTracker.trackScreen(getActivityContext(), "TextView");

        // Must run before the ImageAdapter is built, because that adapter receives the loader
        // instance.
        initImageLoader();

        ImageView imageRateUs = (ImageView) findViewById(R.id.img_rate);
        imageRateUs.setOnClickListener(rateClickListener);

        doneButton = (ImageView) findViewById(R.id.btn_done);

        textContainer = (FrameLayout) findViewById(R.id.textviewLayout);

        previewText = (TextView) findViewById(R.id.textView);
        addTextButton = (LinearLayout) findViewById(R.id.lay_main_add_text);
        hindiTextButton = (LinearLayout) findViewById(R.id.lay_main_add_hindi_text);
        fontFaceButton = (LinearLayout) findViewById(R.id.lay_main_font_face);
        fontColorButton = (LinearLayout) findViewById(R.id.lay_main_font_color);
        fontTextureButton = (LinearLayout) findViewById(R.id.lay_main_font_texture);
        fontStyleButton = (LinearLayout) findViewById(R.id.lay_main_font_style);

        closeTextureButton = (ImageView) findViewById(R.id.img_close_texture);
        closeTextureButton.setOnClickListener(menuClickListener);
        textureLayout = (LinearLayout) findViewById(R.id.layout_texture);
        // The texture panel starts hidden and is only shown by the texture button's toggle.
        textureLayout.setVisibility(View.GONE);
        RecyclerView listTexture = (RecyclerView) findViewById(R.id.list_texture);
        listTexture.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        textureAdapter = new ImageAdapter(getActivityContext(), imageLoader);
        listTexture.setAdapter(textureAdapter);
        textureAdapter.setOnItemClickListener(new ImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Each texture item's view tag holds its texture string. A null or empty tag is
                // ignored, so the click does nothing.
                String name = (String) view.getTag();
                if (name != null && name.length() != 0) {
                    loadTextureImage(name);
                }
            }
        });
        doneButton.setOnClickListener(menuClickListener);
        addTextButton.setOnClickListener(menuClickListener);
        hindiTextButton.setOnClickListener(menuClickListener);
        fontFaceButton.setOnClickListener(menuClickListener);
        fontColorButton.setOnClickListener(menuClickListener);
        fontTextureButton.setOnClickListener(menuClickListener);
        fontStyleButton.setOnClickListener(menuClickListener);

        closeFontFaceButton = (ImageView) findViewById(R.id.img_close_fontface);
        closeFontFaceButton.setOnClickListener(menuClickListener);
        fontFaceLayout = (LinearLayout) findViewById(R.id.layout_fontface);
        fontFaceLayout.setVisibility(View.GONE);
        RecyclerView listFontFace = (RecyclerView) findViewById(R.id.list_font_face);
        listFontFace.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        fontFaceAdapter = new FontFaceAdapter(getActivityContext());
        listFontFace.setAdapter(fontFaceAdapter);
        fontFaceAdapter.setOnItemClickListener(new FontFaceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The item's tag is a font file name. With a name such as "a.ttf", the asset path
                // is "HindiFonts/a.ttf" in that mode and "Fonts/a.ttf" otherwise.
                String name = (String) view.getTag();
                if (name != null && name.length() != 0) {
                    Typeface typeFace = null;
                    try {
                        if (hindiMode) {
                            typeFace = Typeface.createFromAsset(getActivityContext().getAssets(), "HindiFonts/" + name);
                        } else {
                            typeFace = Typeface.createFromAsset(getActivityContext().getAssets(), "Fonts/" + name);
                        }

                        previewText.setTypeface(typeFace);
                    } catch (Exception e) {
                        // If the font cannot be created, the preview keeps its previous typeface.
                        e.printStackTrace();
                    }
                }
            }
        });

        SeekBar textSeekbar = (SeekBar) findViewById(R.id.seek_bar_text_size);
        textSeekbar.setOnSeekBarChangeListener(textSizeListener);

        // Both extras are optional, and onCreate works with either, both or neither.
        if (getIntent() != null && getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey("shayari_category")) {
                String shayariCategory = getIntent().getStringExtra("shayari_category");
                // Compared without regard to case. Any other value leaves hindiMode at its default
                // of false.
                if (shayariCategory.equalsIgnoreCase("ShayariHindi")) {
                    hindiMode = true;
                } else if (shayariCategory.equalsIgnoreCase("ShayariEng")) {
                    hindiMode = false;
                }
            }
            if (getIntent().getExtras().containsKey("edttext_path")) {
                String edtCaption = getIntent().getStringExtra("edttext_path");
                // A null or empty caption leaves the text the layout defines.
                if (edtCaption != null && edtCaption.length() != 0) {
                    try {
                        previewText.setText(edtCaption);
                    } catch (Exception e) {
                        AdLogger.logException(e);
                    }
                }
            }
        }
        // Applies the chosen mode: shows the matching add-text button and loads the matching font
        // folder into the adapter. onActivityResult repeats the same steps when a result switches
        // mode.
        if (hindiMode) {
            try {
                hindiMode = true;
                addTextButton.setVisibility(View.GONE);
                hindiTextButton.setVisibility(View.VISIBLE);
                fontNames.clear();
                // Lists the file names in the asset folder, and they are added in the order
                // returned. If listing fails, the font list stays empty.
                String[] fontFiles = getAssets().list("HindiFonts");
                Collections.addAll(fontNames, fontFiles);
                fontFaceAdapter.setItems(fontNames, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                hindiMode = false;
                addTextButton.setVisibility(View.VISIBLE);
                hindiTextButton.setVisibility(View.GONE);
                fontNames.clear();
                String[] fontFiles = getAssets().list("Fonts");
                Collections.addAll(fontNames, fontFiles);
                fontFaceAdapter.setItems(fontNames, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Ads are only requested when a connection is available.
        if (AdPrefs.isOnline(getActivityContext())) {
            loadNativeAd();
            processDirectOrNormalAd();
        }
    }

    private void initImageLoader() {
        try {
            // ImageLoader.getInstance returns the library's shared singleton. If the call throws,
            // imageLoader stays null.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Creates one ProgressView the first time it is shown and reuses it after that. Hiding before
     * anything was shown does nothing.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null) {
                    progressView = new ProgressView(getActivityContext());
                }
                progressView.setColor(R.color.progress_loader);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Returns the whole asset as a UTF-8 string, or null if it cannot be opened or read. It reads
     * the byte count that available() reports in a single read call.
     */
    public String readAssetFile(String fileName) {
        String json = null;
        try {
            InputStream is = getActivityContext().getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Builds the texture list once from two sources, in order: the JSON string array in the
     * "texture.json" asset, then the textures from the "meta_data" preference.
     */
    private void loadTextures() {

        String response = readAssetFile("texture.json");
        if (response != null && response.length() > 0) {
            AdLogger.log(logTag, "loadtexture response:" + response);
            Type textureInfoType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson jsonMapper = new Gson();
            ArrayList<String> textures = jsonMapper.fromJson(response, textureInfoType);
            if (textures != null && !textures.isEmpty()) {
                AdLogger.log(logTag, "textureArrayList:" + textures.size());
                textureNames.addAll(textures);
            }
        }


        // The saved meta data is only consulted when online and when the preference is not empty.
        if (AdPrefs.isOnline(getActivityContext())) {
            if (AdPrefs.getPref(getActivityContext(), "meta_data", "").length() != 0) {
                String metaDataResponse = AdPrefs.getPref(getActivityContext(), "meta_data", "");
                AdLogger.log(logTag, "meta_data:" + metaDataResponse);
                JSONObject metaDataJSONObject = null;
                try {
                    metaDataJSONObject = new JSONObject(metaDataResponse);
                    // Checked with org.json first, so Gson only parses the text when a non-null
                    // "texture" key exists. Malformed text throws JSONException, and the list
                    // keeps only the asset entries.
                    if (!metaDataJSONObject.isNull("texture")) {
                        Type textureInfoType = new TypeToken<MetaDataCategory>() {
                        }.getType();
                        Gson jsonMapper = new Gson();
                        // The whole meta data string is mapped onto MetaDataCategory, and only its
                        // textureDatas list is used.
                        MetaDataCategory metaDataCategory = jsonMapper.fromJson(metaDataResponse, textureInfoType);
                        if (metaDataCategory != null && metaDataCategory.textureDatas != null && !metaDataCategory.textureDatas.isEmpty()) {
                            AdLogger.log(logTag, "textureArrayList:" + metaDataCategory.textureDatas.size());
                            textureNames.addAll(metaDataCategory.textureDatas);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
        // Runs even when both sources gave nothing, which leaves the adapter with an empty list.
        textureAdapter.setItems(textureNames);
    }

    /**
     * Loads one texture through the shared image loader and applies it to the text as a tiled
     * shader.
     */
    private void loadTextureImage(String filePath) {

        AdLogger.log(logTag, "file_path:" + filePath);

        // Drop any cached copy so the texture is loaded fresh
        MemoryCacheUtils.removeFromCache(filePath, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(filePath, imageLoader.getDiskCache());
        // The loader reports progress through these callbacks. The spinner is shown on start and
        // hidden on failure, cancel and completion.
        imageLoader.loadImage(filePath, new ImageLoadingListener() {

            public void onLoadingStarted(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                AdLogger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AdLogger.log(logTag, "Image Loaded");
                showProgress(false);
                // Only a completed load changes the text. A failed or cancelled load leaves the
                // current shader in place.
                applyBitmapShader(loadedImage);
            }

            public void onLoadingCancelled(String imageUri, View view) {
                AdLogger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * REPEAT in both directions tiles the bitmap, so a small texture still covers text of any
     * size. A null bitmap is ignored. Setting this shader replaces any colour gradient, since the
     * paint holds one shader at a time.
     */
    private void applyBitmapShader(Bitmap bitmap) {
        Shader textShader = null;
        if (bitmap != null) {
            try {
                textShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                previewText.getPaint().setShader(textShader);
                previewText.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Paints the text in a single colour through a shader, replacing any texture shader
    public void applyGradientColor(int gradientColor) {
        Shader textShader = null;
        try {
            // The gradient runs vertically from y = textSize * 1.5 to y = textSize * 2, so with a
            // size of 30 it spans y = 45 to 60. CLAMP extends the end colours past that range.
            // Both stops use the same colour, so the text comes out one flat colour at any size.
            textShader = new LinearGradient(0, (float) (textSize * 1.5), 0, textSize * 2,
                    new int[]{gradientColor, gradientColor},
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
            previewText.getPaint().setShader(textShader);
            // The stroke width is set on the text paint along with the shader.
            previewText.getPaint().setStrokeWidth(5);
            previewText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // The caller gets no path when the user leaves with back.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Any progress loader is closed and permissionHelper is asked to dismiss its message
            // before the result is handled.
            showProgress(false);
            permissionHelper.dismissMessage();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
        // Request code 555 comes from the add-text button. Only an accepted result with a
        // non-empty "edttext_path" changes anything.
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("edttext_path")) {
                        String edtCaption = data.getStringExtra("edttext_path");
                        if (edtCaption != null && edtCaption.length() != 0) {
                            try {
                                previewText.setText(edtCaption);
                                try {
                                    // An accepted caption from this screen switches back to mode
                                    // false and reloads the "Fonts" list.
                                    hindiMode = false;
                                    addTextButton.setVisibility(View.VISIBLE);
                                    hindiTextButton.setVisibility(View.GONE);
                                    fontNames.clear();
                                    String[] fontFiles = getAssets().list("Fonts");
                                    Collections.addAll(fontNames, fontFiles);
                                    fontFaceAdapter.setItems(fontNames, false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                AdLogger.logException(e);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 777) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("edttext_path")) {
                        String edtCaption = data.getStringExtra("edttext_path");
                        if (edtCaption != null && edtCaption.length() != 0) {
                            try {
                                previewText.setText(edtCaption);
                                try {
                                    // An accepted caption from request code 777 switches to the
                                    // "HindiFonts" list and its add-text button.
                                    hindiMode = true;
                                    addTextButton.setVisibility(View.GONE);
                                    hindiTextButton.setVisibility(View.VISIBLE);
                                    fontNames.clear();
                                    String[] fontFiles = getAssets().list("HindiFonts");
                                    Collections.addAll(fontNames, fontFiles);
                                    fontFaceAdapter.setItems(fontNames, true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                AdLogger.logException(e);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == Constants.CHOOSER_REQUEST_CODE) {
            processAd();
        }
    }

    private void showColorPickerDialog() {
        try {
            // Opens at the last confirmed colour, because initialColor reads textColor, which is
            // only updated on OK. Cancel just closes the dialog and changes nothing.
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(getActivityContext())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(textColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(6)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        public void onColorSelected(int color) {


                        }
                    })
                    .setPositiveButton(R.string.btn_ok,
                            new ColorPickerClickListener() {
                                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                    dialog.dismiss();
                                    // The choice is stored before it is applied, so the next time
                                    // the picker opens it starts at this colour.
                                    textColor = selectedColor;
                                    AdLogger.log("check", "in textcolor text" + textColor);
                                    try {
                                        applyGradientColor(textColor);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            Dialog dialog = builder.build();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog is kept. Otherwise it closes the dialog and clears the field, so
     * a later call sees nothing to close.
     */
    private void dismissStyleDialog() {
        try {
            if (styleDialog != null) {
                if (styleDialog.isShowing()) {
                    styleDialog.dismiss();
                }
                styleDialog.cancel();
                styleDialog = null;
            }
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    private void showFontStyleDialog() {
        try {
            dismissStyleDialog();

            // The builder is given the context that AdPrefs.getDialogContext returns, not the
            // activity context directly.
            AlertDialog.Builder builder = new AlertDialog.Builder(AdPrefs.getDialogContext(getActivityContext()));
            builder.setTitle(R.string.title_font_style);
            builder.setCancelable(true);
            builder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // List positions map to styles: 1 is BOLD, 2 is ITALIC and 3 is BOLD_ITALIC,
                    // and any other position is NORMAL. Each style is derived from the current
                    // typeface, so the chosen font face is kept.
                    if (which == 3) {
                        previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD_ITALIC);
                        previewText.invalidate();
                    } else if (which == 2) {
                        previewText.setTypeface(previewText.getTypeface(), Typeface.ITALIC);
                        previewText.invalidate();
                    } else if (which == 1) {
                        previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD);
                        previewText.invalidate();
                    } else {
                        previewText.setTypeface(previewText.getTypeface(), Typeface.NORMAL);
                        previewText.invalidate();
                    }
                }
            });

            styleDialog = builder.create();
            styleDialog.show();
            // Button colours can only be set after show(), because the dialog creates its buttons
            // then.
            styleDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            styleDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));

        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }

    /**
     * Assigned only in the Done branch, just before saveTextImage reads it. It stays null until
     * the first Done.
     */
    File outputFile;

    /**
     * Renders textContainer, with the preview text and its current paint, into a bitmap and writes
     * it to outputFile. The returned absolute path is what Done puts in its result.
     */
    private String saveTextImage() {
        textContainer.setDrawingCacheEnabled(true);

        // Lays the container out at its measured size from the origin, so the cached bitmap covers
        // exactly that area.
        textContainer.layout(0, 0, textContainer.getMeasuredWidth(), textContainer.getMeasuredHeight());

        // Passing true asks for the drawing cache scaled to the screen's density.
        Bitmap drawingCache = textContainer.getDrawingCache(true);

        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // Writes the container at PNG quality 100; if the file cannot be written the error is
            // only logged and the path is still returned to the caller.
            drawingCache.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AdLogger.logException(e);
        }
        // The written file is passed to AdPrefs.scanFile before its path is logged and returned.
        AdPrefs.scanFile(getActivityContext(), outputFile);
        AdLogger.log(logTag, "text_path:" + outputFile.getAbsolutePath());
        return outputFile.getAbsolutePath();
    }

    /**
     * With null, both panels are hidden. With one of the panels, only the other is hidden and the
     * given one is left for the caller to toggle. A view that is neither panel hides both, like
     * null.
     */
    public void hideAllViews(View exceptIncludedView) {
        if (exceptIncludedView != null) {
            if (exceptIncludedView != fontFaceLayout) {
                if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                    fontFaceLayout.setVisibility(View.GONE);
                }
            }
            if (exceptIncludedView != textureLayout) {
                if (textureLayout.getVisibility() == View.VISIBLE) {
                    textureLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                fontFaceLayout.setVisibility(View.GONE);
            }
            if (textureLayout.getVisibility() == View.VISIBLE) {
                textureLayout.setVisibility(View.GONE);
            }
        }
    }
}
