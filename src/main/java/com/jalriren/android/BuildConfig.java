package com.jalriren.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalriren.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 26092004;
  public static final String VERSION_NAME = "26.9.20-04";
  public static final boolean PLAY_DISTRIBUTION = false;
}
