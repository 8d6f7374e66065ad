package com.pelrilia.mbsaen.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelrilia.mbsaen.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 537;
    public static final String VERSION_NAME = "2.4.81";
}
