package com.brivirex.sdk.internal.config;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.store.ExperimentsConfig;

/**
 * Base URLs of the SDK's API hosts for the current environment. Setting the Java system property
 * {@link #BASE_URL_PROPERTY} (for example to {@code http://127.0.0.1:8080}) points every host,
 * the portal artifacts included, at that one base URL; without it the named hosts stay.
 */
public class ApiConfig {
    public static final String BASE_URL_PROPERTY = "candlestick.sdk.apiBaseUrl";
    public static final String PORTAL_ARTIFACTS_URL = "https://artifacts.vendor.example/sdk-ui";

    public final ExperimentsConfig experimentsConfig;

    public ApiConfig(ExperimentsConfig experimentsConfig) {
        this.experimentsConfig = experimentsConfig;
    }

    /**
     * The base URL set by {@link #BASE_URL_PROPERTY} (without a trailing slash), or {@code url}
     * when the property is unset or blank. Read on each call.
     */
    @NonNull
    public static String baseUrlOr(@NonNull String url) {
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override == null || override.trim().isEmpty()) {
            return url;
        }
        override = override.trim();
        while (override.endsWith("/")) {
            override = override.substring(0, override.length() - 1);
        }
        return override;
    }

    /** Base of the portal zips ({@code <base>/vendor-sdk-ui-v<version>.zip}). */
    @NonNull
    public static String getPortalArtifactsUrl() {
        return baseUrlOr(PORTAL_ARTIFACTS_URL);
    }

    /** Events API (SDK init and Adjust events). */
    public String getAdjustApi() {
        return host("events", environment());
    }

    /** Experiments API (variants and the latest portal version). */
    public String getExperimentsApi() {
        return host("experiments", environment());
    }

    /** Session API (tokens and disconnects) of the given environment. */
    public String getSessionApi(@NonNull CandlestickEnvironment environment) {
        return host("sessions", environment);
    }

    @NonNull
    private CandlestickEnvironment environment() {
        return experimentsConfig.getEnvironment();
    }

    private static String host(String service, @NonNull CandlestickEnvironment environment) {
        String suffix;
        if (environment == CandlestickEnvironment.DEVELOPMENT) {
            suffix = ".dev.vendor.example";
        } else if (environment == CandlestickEnvironment.STAGING) {
            suffix = ".stage.vendor.example";
        } else {
            suffix = ".vendor.example";
        }
        return baseUrlOr("https://" + service + suffix);
    }
}
