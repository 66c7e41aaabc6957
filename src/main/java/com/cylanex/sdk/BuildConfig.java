package com.cylanex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  // Fields from build type: release
  public static final String API_VERSION_CODE = "133";

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.cylanex.sdk";

  public static final String SDK_HOST = "https://api.gamesdk.example";

  public static final String SDK_VERSION = "2.2.0";
}
