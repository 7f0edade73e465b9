package com.valratro.gaudesigns.util;

/**
 * Request codes and screen ids shared by the screens.
 */
public class Constants {
    /**
     * The request codes must differ from one another so that activity and permission results can
     * be told apart.
     */
    public static final int REQUEST_PERMISSION = 101;
    public static final int PERMISSION_PICK_BACKGROUND = 102;
    public static final int PERMISSION_PICK_PHOTO = 103;
    public static final int CHOOSER_REQUEST_CODE = 108;
    public static final int PREMIUM_SCREEN = 1;
}
