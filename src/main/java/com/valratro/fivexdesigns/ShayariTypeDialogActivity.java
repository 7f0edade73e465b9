package com.valratro.fivexdesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fivex.cutpaste.photoeditor.R;

/**
 * Asks whether the text is English or Hindi, takes it from the matching editor, and returns it as
 * "shayari_path" with "shayari_category" ShayariEng or ShayariHindi. A cancelled or empty entry
 * leaves the choice open; back returns nothing.
 */
public class ShayariTypeDialogActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_ENGLISH = 1;
    private static final int REQUEST_HINDI = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shayari_type_dialog);
        findViewById(R.id.btn_type_english).setOnClickListener(this);
        findViewById(R.id.btn_type_hindi).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        boolean hindi = v.getId() == R.id.btn_type_hindi;
        Intent intent = new Intent(this, hindi ? HindiKeyboardActivity.class : EditTextDialogActivity.class);
        // Both editors start from empty text.
        intent.putExtra("edit_text", "");
        // The request code records which editor was opened; onActivityResult turns it into the
        // category.
        startActivityForResult(intent, hindi ? REQUEST_HINDI : REQUEST_ENGLISH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves this dialog open, so the other type can still be chosen.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String text = data.getStringExtra("edttext_path");
        // Text of only spaces counts as empty, but non-blank text is returned untrimmed.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("shayari_path", text);
        // Any request other than REQUEST_HINDI is taken as English.
        result.putExtra("shayari_category", requestCode == REQUEST_HINDI ? "ShayariHindi" : "ShayariEng");
        setResult(RESULT_OK, result);
        finish();
    }
}
