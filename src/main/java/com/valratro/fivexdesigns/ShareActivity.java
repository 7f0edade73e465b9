/*
 * Loads the picture at the path passed in the intent as a preview and offers Share and Home
 * buttons. The path stays in imagePath because the share button needs it again to build the Uri it
 * sends. The result code set on leaving tells the caller whether the user left by Home or by back.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.fivex.cutpaste.photoeditor.R;
import com.valratro.gaudesigns.util.AdConfig;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.BitmapUtils;

/**
 * Shows the saved picture at the "image_uri" path. Share sends it through the system chooser;
 * Home returns RESULT_OK (the editor then closes); back returns RESULT_CANCELED.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The class's simple name, used as the log tag.
     */
    private String logTag = this.getClass().getSimpleName();
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        imagePath = getIntent().getStringExtra("image_uri");
        AdLogger.log(logTag, "image_uri:" + imagePath);
        // When loadBitmap returns null the preview stays empty, but both buttons still work.
        Bitmap bitmap = BitmapUtils.getInstance().loadBitmap(this, imagePath);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.img_share_preview)).setImageBitmap(bitmap);
        }
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            // Sent as a file Uri, as the gallery's share does.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // imagePath is used as a plain file system path; prefixing the file scheme turns it
            // into the Uri that receivers read.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            // The default share string is passed to AdConfig.getShareText, which decides the text
            // sent with the picture.
            shareIntent.putExtra(Intent.EXTRA_TEXT, AdConfig.getShareText(this, getString(R.string.default_share_text)));
            try {
                // The chooser makes the user pick a target each time; if starting it throws, the
                // exception is logged and this screen stays open.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.screen_title_share)));
            } catch (Exception ex) {
                AdLogger.logException(ex);
            }
        } else if (v.getId() == R.id.btn_home) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
