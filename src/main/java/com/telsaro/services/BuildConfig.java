package com.telsaro.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telsaro.services";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.14.29.1";
    public static final int VERSION_CODE = 65;
}
