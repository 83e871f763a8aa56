package com.brivirex.sdk.repositories;

import android.content.Context;

import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.storage.KeyValueRepository;
import com.brivirex.sdk.internal.common.JsonSerializer;

/**
 * SDK-specific preferences.
 */
public final class SdkKeyValueInternalRepository extends KeyValueRepository {
  /**
   * Changing any key string leaves earlier stored values unreachable under the new key.
   */
  private static final String SDK_VERSION_NAME = "candlestick.sdk.sdk-version-name";
  private static final String SDK_VERSION_CODE = "candlestick.sdk.sdk-version-code";
  private static final String DATA_SCHEMA_VERSION = "candlestick.sdk.data-schema-version";
  /**
   * Unlike the other keys this one has no "candlestick.sdk." prefix. Renaming it makes an already
   * stored flag read as false.
   */
  private static final String HAS_INITIALIZED_ONCE_PREFERENCE = "has_initialized_once";

  /**
   * Every construction overwrites the stored version name and code with "2.1.20", so after
   * creation they always reflect this build.
   */
  public SdkKeyValueInternalRepository(Context context, JsonSerializer serializer, SdkBuildInfo sdkBuildInfo) {
    super(context, serializer);
    setString(SDK_VERSION_NAME, "2.1.20");
    setString(SDK_VERSION_CODE, "2.1.20");
  }

  /**
   * Use this method to check if the SDK has been initialized previously or not
   *
   * @return a boolean value indicating if the initialization flow has ever been used or not
   */
  public boolean hasInitializedOnce() {
    // A missing key reads as false, so a fresh install reports never initialized.
    return getBoolean(HAS_INITIALIZED_ONCE_PREFERENCE, false);
  }

  /**
   * Keep track of whether the SDK has been initialized once
   *
   * @param value a boolean indicating whether the SDK has been initialized
   */
  public void setHasInitializedOnce(boolean value) {
    setBoolean(HAS_INITIALIZED_ONCE_PREFERENCE, value);
  }

  /**
   * Get the version of the repository schema
   *
   * @param defaultValue the value returned when no version is stored
   * @return the version of the repository schema
   */
  public int getDataSchemaVersion(int defaultValue) {
    // defaultValue is returned until setDataSchemaVersion has stored a value, for example on first
    // launch.
    return getInteger(DATA_SCHEMA_VERSION, defaultValue);
  }

  /**
   * Set the current version of the repository schema
   *
   * @param version the version of the repository schema
   */
  public void setDataSchemaVersion(int version) {
    setInteger(DATA_SCHEMA_VERSION, version);
  }
}
