package com.brivirex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.brivirex.sdk";

  public static final String BUILD_TYPE = "releaseMinified";
  public static final String FLAVOR = "envProduction";
  public static final long SDK_VERSION_CODE = 20120;
  public static final String SDK_VERSION_NAME = "2.1.20";
  public static final CandlestickEnvironment DEFAULT_ENVIRONMENT = CandlestickEnvironment.PRODUCTION;
  public static final boolean EMBEDDED_PORTAL_ENABLED = true;
  public static final String KEY_VALUE_REPOSITORY_NAME_SUFFIX = "";
  public static final String LOCAL_SDK_PORTAL_AUTHORITY = null;
  public static final boolean EMBEDDED_PORTAL_OTA_UPDATE_ENABLED = true;
}
