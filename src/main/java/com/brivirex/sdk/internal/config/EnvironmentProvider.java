package com.brivirex.sdk.internal.config;

import androidx.annotation.NonNull;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.data.EnvironmentRepository;
import com.brivirex.sdk.internal.subjects.ValueSubject;

/**
 * Holds the SDK's environment; it starts at {@link BuildConfig#DEFAULT_ENVIRONMENT} and changes
 * through {@link #environmentSubject}.
 */
public final class EnvironmentProvider implements EnvironmentRepository {
    public final ValueSubject<CandlestickEnvironment> environmentSubject =
            ValueSubject.createDefault(BuildConfig.DEFAULT_ENVIRONMENT);

    /** The current environment; a null pushed into the subject reads as the default. */
    @NonNull
    @Override
    public CandlestickEnvironment getEnvironment() {
        CandlestickEnvironment environment = environmentSubject.getValue();
        return environment != null ? environment : BuildConfig.DEFAULT_ENVIRONMENT;
    }
}
