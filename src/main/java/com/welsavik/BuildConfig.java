package com.welsavik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welsavik.AladdinConnect";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "flavorAladdinConnect";
    public static final int VERSION_CODE = 131;
    public static final String VERSION_NAME = "2.10.1";
}
