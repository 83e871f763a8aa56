package com.brivirex.sdk.internal.config;

import com.brivirex.sdk.BuildConfig;

/**
 * Version name and code of this SDK build.
 */
public final class SdkBuildInfo {
    public final String versionName = BuildConfig.SDK_VERSION_NAME;
    public final long versionCode = BuildConfig.SDK_VERSION_CODE;
}
