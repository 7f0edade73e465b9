/*
 * Stand-in for the colour-picker library's OK-button listener, under the name the callers use.
 * Written from the callers.
 */
package com.valratro.gaudesigns.ad;

import android.content.DialogInterface;

public interface a {
    void a(DialogInterface d, int selectedColor, Integer[] allColors);
}
