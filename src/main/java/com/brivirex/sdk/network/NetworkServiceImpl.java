package com.brivirex.sdk.network;

import android.content.Context;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.utils.Logger;

import java.util.Map;

/** Network Service implementation of {@link BaseNetworkService}. */
public final class NetworkServiceImpl extends BaseNetworkService {
  public final String sdkVersion;

  /**
   * Creates a NetworkServiceImpl object.
   *
   * @param context Application context
   * @param logger  Logger instance
   */
  public NetworkServiceImpl(Context context, Logger logger, SdkBuildInfo sdkBuildInfo) {
    super(context, logger);
    // The header value is this build's version name and code, "2.1.20.20120".
    sdkVersion = String.format("%s.%s", BuildConfig.SDK_VERSION_NAME, BuildConfig.SDK_VERSION_CODE);
  }

  @Override
  public void putTargetVersion(Map<String, String> headers) {
    // Map.put replaces any sdk-version value already in the headers.
    headers.put("sdk-version", sdkVersion);
  }
}
