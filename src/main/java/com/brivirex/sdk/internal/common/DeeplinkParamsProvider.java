package com.brivirex.sdk.internal.common;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.preferences.PreferencesStorage;
import com.brivirex.sdk.utils.Logger;

/**
 * Source of the deeplink parameters the flow manager is built with. The first commit reads none
 * of its values yet, so it only holds what it is built from.
 */
public final class DeeplinkParamsProvider {

    @NonNull public final Logger logger;
    @NonNull public final PreferencesStorage preferencesStorage;

    public DeeplinkParamsProvider(@NonNull Logger logger, @NonNull PreferencesStorage preferencesStorage) {
        this.logger = logger;
        this.preferencesStorage = preferencesStorage;
    }
}
