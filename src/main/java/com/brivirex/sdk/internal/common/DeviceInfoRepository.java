package com.brivirex.sdk.internal.common;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.preferences.PreferencesStorage;
import com.brivirex.sdk.utils.Logger;

/**
 * Device and host app information the flow manager is built with. The first commit reads none of
 * its values yet, so it only holds what it is built from.
 */
public final class DeviceInfoRepository {

    @NonNull public final PreferencesStorage preferencesStorage;
    @NonNull public final Logger logger;
    @NonNull public final PackageManager packageManager;
    @NonNull public final AppStorage appStorage;

    public DeviceInfoRepository(@NonNull PreferencesStorage preferencesStorage,
                                @NonNull Logger logger,
                                @NonNull PackageManager packageManager,
                                @NonNull AppStorage appStorage) {
        this.preferencesStorage = preferencesStorage;
        this.logger = logger;
        this.packageManager = packageManager;
        this.appStorage = appStorage;
    }
}
