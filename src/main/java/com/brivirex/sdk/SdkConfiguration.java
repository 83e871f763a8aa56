/*
 * Holds SDK-wide options, currently only the minimum log level, built with a fluent builder that
 * defaults to INFO. SdkLogLevel orders severities from DEBUG to ERROR.
 */
package com.brivirex.sdk;

import androidx.annotation.NonNull;

public class SdkConfiguration {
    final public SdkLogLevel minLogLevel;

    public SdkConfiguration(@NonNull SdkConfigurationBuilder builder) {
        this.minLogLevel = builder.minLogLevel;
    }

    public static SdkConfigurationBuilder builder() { return new SdkConfigurationBuilder(); }

    public SdkLogLevel getMinLogLevel() {
        return minLogLevel;
    }

    public static class SdkConfigurationBuilder {

        public SdkLogLevel minLogLevel = SdkLogLevel.INFO;

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }

        public SdkConfigurationBuilder minLogLevel(@NonNull SdkLogLevel minLogLevel) {
            this.minLogLevel = minLogLevel;
            return this;
        }
    }

    public enum SdkLogLevel {
        DEBUG, INFO, WARNING, ERROR;

        /**
         * Turns a stored int back into a level by a linear search over the four constants. For
         * example, 2 returns WARNING, while a negative value or anything above 3 throws.
         */
        public static SdkLogLevel valueOfOrdinal(int ordinal) {
            for (SdkLogLevel value : SdkLogLevel.values()) {
                if (value.ordinal() == ordinal) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown ordinal: " + ordinal);
        }
    }
}
