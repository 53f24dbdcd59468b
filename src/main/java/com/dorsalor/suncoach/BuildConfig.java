package com.dorsalor.suncoach;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.getsunsense.coin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sunsense";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "1.2";
}
