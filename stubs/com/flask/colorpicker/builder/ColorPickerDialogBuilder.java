/*
 * Stand-in for the colour-picker library's dialog builder, as MainActivity and TextActivity call
 * it. Written from the callers: a small working picker, a grid of swatches (the initial colour,
 * then `density` hues in a light, a full and a dark row). Tapping a swatch selects it and reports
 * it to the OnColorSelectedListener; OK hands the selected colour to the ColorPickerClickListener.
 */
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;

public class ColorPickerDialogBuilder {

    private final Context context;
    private int titleRes;
    private int selectedColor = Color.WHITE;
    private ColorPickerView.WHEEL_TYPE wheelType = ColorPickerView.WHEEL_TYPE.CIRCLE;
    private int density = 6;
    private OnColorSelectedListener colorListener;
    private int okTextRes;
    private ColorPickerClickListener okListener;
    private int cancelTextRes;
    private DialogInterface.OnClickListener cancelListener;
    private final ArrayList<View> swatches = new ArrayList<>();

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.selectedColor = initialColor;
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = Math.max(1, density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.colorListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textRes, ColorPickerClickListener okListener) {
        this.okTextRes = textRes;
        this.okListener = okListener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener cancelListener) {
        this.cancelTextRes = textRes;
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * Builds the dialog; every swatch carries its colour (an Integer) as its tag.
     */
    public AlertDialog build() {
        // The real library draws a colour wheel to pick from, while this stub offers only a fixed
        // grid of swatches, so no colour between them can be chosen.
        final ArrayList<Integer> colors = new ArrayList<>();
        colors.add(selectedColor);
        float[][] levels = {{0.4f, 1f}, {1f, 1f}, {1f, 0.5f}};
        for (float[] level : levels) {
            for (int i = 0; i < density; i++) {
                colors.add(Color.HSVToColor(new float[]{360f * i / density, level[0], level[1]}));
            }
        }
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(size / 3, size / 3, size / 3, size / 3);
        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            if (i == 0 || (i - 1) % density == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final int color = colors.get(i);
            View swatch = new View(context);
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(color);
                    if (colorListener != null) {
                        colorListener.onColorSelected(color);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            row.addView(swatch, params);
            swatches.add(swatch);
        }
        select(selectedColor);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(grid);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (okListener != null) {
            builder.setPositiveButton(okTextRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    okListener.onClick(dialog, selectedColor, colors.toArray(new Integer[0]));
                }
            });
        }
        if (cancelListener != null) {
            builder.setNegativeButton(cancelTextRes, cancelListener);
        }
        return builder.create();
    }

    /**
     * Marks the chosen swatch with a ring; round swatches for the CIRCLE wheel.
     */
    private void select(int color) {
        selectedColor = color;
        boolean marked = false;
        for (View swatch : swatches) {
            GradientDrawable shape = new GradientDrawable();
            // Here the wheel type only sets the swatch shape; in the real library it decides how
            // the wheel itself is drawn.
            shape.setShape(wheelType == ColorPickerView.WHEEL_TYPE.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            int swatchColor = (Integer) swatch.getTag();
            shape.setColor(swatchColor);
            if (!marked && swatchColor == color) {
                shape.setStroke(swatch.getLayoutParams().width / 8, Color.DKGRAY);
                marked = true;
            }
            swatch.setBackground(shape);
        }
    }
}
