package com.valratro.fivexdesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fivex.cutpaste.photoeditor.R;

/**
 * Types Devanagari text on an on-screen key grid, starting from the "edit_text" extra. Keys, space
 * and backspace edit the text shown above the grid; Done returns it as "edttext_path"; back
 * returns nothing.
 */
public class HindiKeyboardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Vowels, consonants, vowel signs and marks, then the digits and the danda.
     */
    static final String[] KEYS = {
            "अ", "आ", "इ", "ई", "उ", "ऊ", "ऋ", "ए", "ऐ", "ओ", "औ",
            "क", "ख", "ग", "घ", "ङ", "च", "छ", "ज", "झ", "ञ",
            "ट", "ठ", "ड", "ढ", "ण", "त", "थ", "द", "ध", "न",
            "प", "फ", "ब", "भ", "म", "य", "र", "ल", "व",
            "श", "ष", "स", "ह", "क्ष", "त्र", "ज्ञ",
            "ा", "ि", "ी", "ु", "ू", "ृ", "े", "ै", "ो", "ौ", "ं", "ँ", "ः", "्", "़",
            "०", "१", "२", "३", "४", "५", "६", "७", "८", "९", "।"
    };

    private TextView hindiText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hindi_keyboard);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        hindiText = (TextView) findViewById(R.id.txt_hindi_text);
        String text = getIntent().getStringExtra("edit_text");
        // A missing extra starts with empty text.
        hindiText.setText(text != null ? text : "");
        GridView keyGrid = (GridView) findViewById(R.id.grid_hindi_keys);
        // ArrayAdapter needs item_hindi_key to be a single TextView; each key shows its string.
        keyGrid.setAdapter(new ArrayAdapter<>(this, R.layout.item_hindi_key, KEYS));
        keyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's position indexes KEYS because the adapter is built from the same
                // array.
                hindiText.append(KEYS[position]);
            }
        });
        findViewById(R.id.btn_hindi_space).setOnClickListener(this);
        findViewById(R.id.btn_hindi_backspace).setOnClickListener(this);
        findViewById(R.id.btn_hindi_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_hindi_space) {
            hindiText.append(" ");
        } else if (v.getId() == R.id.btn_hindi_backspace) {
            // Removes one character: a conjunct key such as "क्ष" takes three presses.
            CharSequence text = hindiText.getText();
            // Backspace on empty text does nothing.
            if (text.length() > 0) {
                // Cuts the last char of the text, so a vowel sign typed after a consonant goes
                // alone.
                hindiText.setText(text.subSequence(0, text.length() - 1));
            }
        } else if (v.getId() == R.id.btn_hindi_done) {
            // ShayariTypeDialogActivity reads this same "edttext_path" key. Back sets no result,
            // so the caller sees RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().putExtra("edttext_path", hindiText.getText().toString()));
            finish();
        }
    }
}
