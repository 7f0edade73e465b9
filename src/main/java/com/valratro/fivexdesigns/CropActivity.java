/*
 * Loads the bitmap at the "image_uri" path through BitmapUtils and hands it to CropView. Done
 * saves CropView.getCroppedBitmap as crop_image.png under getFilesDir and returns that absolute
 * path. If the load fails, the activity shows a toast and finishes at once with RESULT_CANCELED.
 * Every click path sets its result before finish.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.fivex.cutpaste.photoeditor.R;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.BitmapUtils;

import java.io.File;

/**
 * Crops the picture at the "image_uri" path with a frame the user moves and resizes. Done writes
 * the cropped part into app storage and returns its path as "cropp_path"; cancel and back return
 * nothing.
 */
public class CropActivity extends AppCompatActivity implements View.OnClickListener {

    private String logTag = this.getClass().getSimpleName();
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        cropView = (CropView) findViewById(R.id.crop_view);
        findViewById(R.id.btn_crop_done).setOnClickListener(this);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(this);
        String file_path = getIntent().getStringExtra("image_uri");
        AdLogger.log(logTag, "image_uri:" + file_path);
        Bitmap bitmap = BitmapUtils.getInstance().loadBitmap(this, file_path);
        // The early return keeps a null bitmap away from cropView.
        if (bitmap == null) {
            Toast.makeText(this, R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_crop_done) {
            try {
                // The file name is the same every time, so each crop returns the same path.
                File file = new File(getFilesDir(), "crop_image.png");
                BitmapUtils.getInstance().savePng(cropView.getCroppedBitmap(), file);
                Intent intent = new Intent();
                intent.putExtra("cropp_path", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
            } catch (Exception ex) {
                AdLogger.logException(ex);
                Toast.makeText(this, R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
