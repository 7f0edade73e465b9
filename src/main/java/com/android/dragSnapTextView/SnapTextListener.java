package com.android.dragSnapTextView;

import android.widget.TextView;

/**
 * What the snap text strip reports: a tap on the text, a long press on it.
 */
public interface SnapTextListener {

    void onLongPress();

    /**
     * Receives the strip itself, not the surrounding layout.
     */
    void onTextClick(TextView whichView);
}
