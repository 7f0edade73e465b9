/*
 * Fills the field from the "edit_text" extra and places the cursor at the end. OK returns the
 * field's current text as "edttext_path", and the cancel button returns RESULT_CANCELED without
 * data; both then finish.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.fivex.cutpaste.photoeditor.R;

/**
 * A dialog with one text field, filled from the "edit_text" extra. OK returns the text (empty
 * allowed) as "edttext_path"; cancel and back return nothing.
 */
public class EditTextDialogActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_dialog);
        // A touch outside does not close the dialog, so only the buttons or back end it.
        setFinishOnTouchOutside(false);
        editText = (EditText) findViewById(R.id.edt_text);
        String text = getIntent().getStringExtra("edit_text");
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the last character, so typing appends to the text.
            editText.setSelection(text.length());
        }
        findViewById(R.id.btn_edit_ok).setOnClickListener(this);
        findViewById(R.id.btn_edit_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit_ok) {
            setResult(RESULT_OK, new Intent().putExtra("edttext_path", editText.getText().toString()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
