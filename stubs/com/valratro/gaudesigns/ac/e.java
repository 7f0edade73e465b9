/*
 * Stand-in for the colour-picker library's "colour selected" listener, under the name the callers
 * use. Written from the callers.
 */
package com.valratro.gaudesigns.ac;

public interface e {
    void a(int color);
}
