package com.dravania.fastburstcamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravania.fastburstcameralite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 808;
  public static final String VERSION_NAME = "8.0.8";
  // Fields from product flavor: lite
  public static final String store = "google";
  public static final Boolean aviary = false;
  public static final Boolean denerpingo = BuildConfig.aviary;
  public static final Boolean isLiteVersion = true;
  public static final Boolean isTrialVersion = BuildConfig.denerpingo;
  public static final Boolean vote = BuildConfig.isTrialVersion;
}
