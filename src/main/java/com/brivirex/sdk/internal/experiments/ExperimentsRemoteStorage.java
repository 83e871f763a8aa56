package com.brivirex.sdk.internal.experiments;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.optional.Optional;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the experiments variants last fetched from the API, one set per environment, so events
 * report the variants of the environment in use.
 */
public final class ExperimentsRemoteStorage {

    @NonNull
    public final EnvironmentProvider environment;
    public final Map<CandlestickEnvironment, ExperimentsVariants> variants =
            new EnumMap<>(CandlestickEnvironment.class);

    public ExperimentsRemoteStorage(@NonNull EnvironmentProvider environment) {
        this.environment = environment;
    }

    /** Stores the variants fetched for {@code env}, the environment in use when the fetch began. */
    public synchronized void put(@NonNull CandlestickEnvironment env, @NonNull ExperimentsVariants experimentsVariants) {
        variants.put(env, experimentsVariants);
    }

    /** The variants of the current environment, empty until they were fetched. */
    @NonNull
    public synchronized Optional<ExperimentsVariants> get() {
        return Optional.of(variants.get(environment.getEnvironment()));
    }
}
