package com.evvotec.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvotec.protecto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "protecto";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.2.11";
}
