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
 * Rubs the picture at the "image_uri" path to transparency. Done saves it as a PNG in app storage
 * and returns its path as "erase_path"; cancel and back return nothing.
 */
public class EraserActivity extends AppCompatActivity implements View.OnClickListener {

    private String logTag = this.getClass().getSimpleName();
    private EraserView eraserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        eraserView = (EraserView) findViewById(R.id.eraser_view);
        findViewById(R.id.btn_erase_done).setOnClickListener(this);
        findViewById(R.id.btn_erase_cancel).setOnClickListener(this);
        String file_path = getIntent().getStringExtra("image_uri");
        AdLogger.log(logTag, "image_uri:" + file_path);
        Bitmap bitmap = BitmapUtils.getInstance().loadBitmap(this, file_path);
        // A missing or unreadable picture ends the activity at once with RESULT_CANCELED.
        if (bitmap == null) {
            Toast.makeText(this, R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        eraserView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_erase_done) {
            try {
                // If saving throws, no path is returned and the caller gets a cancel.
                setResult(RESULT_OK, new Intent().putExtra("erase_path", saveErased()));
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

    /**
     * Each save gets a new name, since the editor loads it through the image loader's caches,
     * which key by path; earlier cut-outs are removed (the editor already holds them).
     */
    private String saveErased() throws Exception {
        File dir = getFilesDir();
        // listFiles returns null on an I/O error; nothing is deleted then, and the save still goes
        // ahead.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                // Only earlier outputs of this screen match; crop_image.png and other app files
                // are left alone.
                if (f.getName().startsWith("erase_") && f.getName().endsWith(".png")) {
                    f.delete();
                }
            }
        }
        // One save happens per activity run, since onClick finishes right after.
        File file = new File(dir, "erase_" + System.currentTimeMillis() + ".png");
        BitmapUtils.getInstance().savePng(eraserView.getBitmap(), file);
        AdLogger.log(logTag, "erase_path:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
