/*
 * Stand-in for the colour-picker library's wheel settings, under the obfuscated name the callers
 * use (com.valratro.gaudesigns.ac.c.a.CIRCLE). Written from the callers.
 */
package com.valratro.gaudesigns.ac;

public interface c {

    /**
     * The swatch shape of the picker: CIRCLE draws round swatches.
     */
    enum a {
        CIRCLE
    }
}
