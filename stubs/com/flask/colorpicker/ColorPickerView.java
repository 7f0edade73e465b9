/*
 * Stand-in for the colour-picker library's picker view, of which the callers use only the wheel
 * types (ColorPickerView.WHEEL_TYPE.CIRCLE). Written from the callers.
 */
package com.flask.colorpicker;

public interface ColorPickerView {

    /**
     * The swatch shape of the picker: CIRCLE draws round swatches.
     */
    enum WHEEL_TYPE {
        /**
         * Only CIRCLE exists here; the real library also offers FLOWER.
         */
        CIRCLE
    }
}
