package com.samsung.attvvm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.samsung.attvvm";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1420002000;
    public static final String VERSION_NAME = "14.2.00.2";
}
