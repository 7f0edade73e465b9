/*
 * Builds the dialog and spinner once, in the constructor, and reuses them. run and dismiss check
 * isShowing first, so repeated calls do nothing extra, and any exception thrown while showing or
 * dismissing is logged instead of propagated.
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.valratro.gaudesigns.util.AdLogger;

/**
 * A modal spinner: a dialog without frame that holds one indeterminate ProgressBar tinted in the
 * given colour. run() shows it, dismiss() hides it; both may be called again.
 */
public class ProgressView {

    private final Context context;
    private final Dialog dialog;
    private final ProgressBar spinner;

    public ProgressView(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor a tap outside closes it; only dismiss() does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        FrameLayout frame = new FrameLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(spinner);
        dialog.setContentView(frame);
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the padded spinner visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Tints the spinner with a colour resource.
     */
    public void setColor(int colorRes) {
        int color = context.getResources().getColor(colorRes);
        // The tint is applied only on API 21 and up, where setIndeterminateTintList exists; older
        // devices keep the default colour.
        if (Build.VERSION.SDK_INT >= 21) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    public void run() {
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    public void dismiss() {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }
}
