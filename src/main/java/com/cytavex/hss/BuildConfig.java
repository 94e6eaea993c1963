package com.cytavex.hss;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cytavex.hss";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wdvSoftware";
  public static final String FLAVOR_drm = "wdv";
  public static final String FLAVOR_ffmpeg = "software";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "4.9.30";
  // Fields from build type: release
  public static final String BUILD_ID = "e57e6fc";
}
