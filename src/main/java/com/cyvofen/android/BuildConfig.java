package com.cyvofen.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.cyvofen.sprint";
    public final static String BUILD_TYPE = "wl";
    public final static String FLAVOR = "whitelabel";
    public final static int VERSION_CODE = 12;
    public final static String VERSION_NAME = "";
}
