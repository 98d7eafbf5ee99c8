package com.jaltatia.mobile.hybridframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean COPY_RESOURCE = false;
  public static final boolean APP_LOADER = false;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dt369cloud.dt778851975956791296";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "webView";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "01.00.006";
}
