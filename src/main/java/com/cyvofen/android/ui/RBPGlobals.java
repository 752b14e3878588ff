/*
 * Shared constants: integer request codes and tracker label strings. Each request code is a
 * distinct int from 100 to 117, so a result handler comparing a returned code against these names
 * can tell the requests apart; a new code must not reuse a taken value.
 */
package com.cyvofen.android.ui;

public class RBPGlobals {
	public static final int REQUEST_CODE_LOGIN = 100;
    public static final int REQUEST_CODE_SCAN = 101;
    public static final int REQUEST_CODE_GOOGLEPLUS = 102;
    public static final int REQUEST_CODE_DEALS = 103;
    public static final int REQUEST_CODE_PRODUCT = 104;
    public static final int REQUEST_CODE_MERCHANT = 105;
    public static final int REQUEST_CODE_LOCATION = 106;

    /**
     * The login-variant codes continue the same sequence straight after REQUEST_CODE_LOCATION, so
     * they cannot clash with the general codes above them.
     */
    public static final int REQUEST_CODE_LOGIN_ACCOUNTINFO = 107;
    public static final int REQUEST_CODE_LOGIN_SHOPMERCHANT = 108;
    public static final int REQUEST_CODE_LOGIN_SHOPOFFER = 109;
    public static final int REQUEST_CODE_LOGIN_SHOPPRODUCT = 110;
    public static final int REQUEST_CODE_LOGIN_REFER = 111;
    public static final int REQUEST_CODE_LOGIN_SHAREMERCHANT = 112;
    public static final int REQUEST_CODE_LOGIN_SHAREOFFER = 113;
    public static final int REQUEST_CODE_LOGIN_SHAREPRODUCT = 114;
    public static final int REQUEST_CODE_LOGIN_FAVORITEMERCHANT = 115;
    public static final int REQUEST_CODE_LOGIN_FAVORITEOFFER = 116;
    public static final int REQUEST_CODE_LOGIN_FAVORITEPRODUCT = 117;

    /**
     * The tracker constants are plain text labels; RBS_TRACKER_NIL_VALUE supplies the text "none"
     * for a missing value.
     */
    public static final String RBS_TRACKER_LAUNCHED = "App: Launched";
    public static final String RBS_TRACKER_LOCATIONERROR = "Location Error";
    public static final String RBS_TRACKER_LOCATIONCHANGED = "Location Changed";
    public static final String RBS_TRACKER_ERROR = "Error";
    public static final String RBS_TRACKER_NIL_VALUE = "none";
}
