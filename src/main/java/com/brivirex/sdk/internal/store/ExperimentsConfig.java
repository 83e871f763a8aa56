package com.brivirex.sdk.internal.store;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;

/**
 * Source of the SDK's current environment, as the API URLs, the portal intent and the app connect
 * manager read it.
 */
public interface ExperimentsConfig {

    @NonNull
    CandlestickEnvironment getEnvironment();
}
