package com.brivirex.sdk.internal.common;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.preferences.PreferencesStorage;
import com.brivirex.sdk.utils.Logger;

/**
 * Source of the deeplink parameters the flow manager is built with. Nothing reads any of its
 * values, so it keeps nothing of what it is built from.
 */
public final class DeeplinkParamsProvider {

    public DeeplinkParamsProvider(@NonNull Logger logger, @NonNull PreferencesStorage preferencesStorage) {
    }
}
