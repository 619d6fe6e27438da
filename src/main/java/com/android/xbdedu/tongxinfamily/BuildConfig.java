package com.android.xbdedu.tongxinfamily;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.android.xbdedu.tongxinfamily";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Mainer";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "0.3.0";
}
