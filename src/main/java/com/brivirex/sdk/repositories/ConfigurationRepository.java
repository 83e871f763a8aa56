/*
 * Holds the SDK configuration, starting from a default whose minimum log level is INFO. Each later
 * configuration passed to setConfiguration is stored, and its minimum log level is copied onto the
 * shared Logger. The constructor does not touch the logger's level; only setConfiguration changes
 * it.
 */
package com.brivirex.sdk.repositories;

import android.content.Context;

import com.brivirex.sdk.SdkConfiguration;
import com.brivirex.sdk.utils.Logger;

public class ConfigurationRepository {
  public SdkConfiguration configuration;
  public final Logger logger;

  public ConfigurationRepository(Context context, Logger logger) {
    this.configuration = createDefaultConfiguration();
    this.logger = logger;
  }

  public static SdkConfiguration createDefaultConfiguration() {
    return SdkConfiguration.builder().minLogLevel(SdkConfiguration.SdkLogLevel.INFO).build();
  }

  public SdkConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(SdkConfiguration configuration) {
    // The new configuration is stored before its level is mapped, so an unknown level still leaves
    // it in place while the logger keeps its old level.
    this.configuration = configuration;

    // Apply new log level
    Logger.LogLevel logLevel;
    // Each SdkLogLevel maps to the Logger.LogLevel of the same name, for example WARNING to
    // WARNING.
    switch (configuration.getMinLogLevel()) {
      case DEBUG:
        logLevel = Logger.LogLevel.DEBUG;
        break;

      case INFO:
        logLevel = Logger.LogLevel.INFO;
        break;

      case WARNING:
        logLevel = Logger.LogLevel.WARNING;
        break;

      case ERROR:
        logLevel = Logger.LogLevel.ERROR;
        break;

      default:
        throw new IllegalStateException(
            "Unexpected value: " + this.configuration.getMinLogLevel());
    }

    logger.setMinLogLevel(logLevel);
  }
}
