package com.brivirex.sdk.internal.config;

import com.brivirex.sdk.BuildConfig;

/**
 * Version name of this SDK build.
 */
public final class SdkBuildInfo {
    public final String versionName = BuildConfig.SDK_VERSION_NAME;
}
