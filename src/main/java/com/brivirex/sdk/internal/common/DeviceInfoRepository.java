package com.brivirex.sdk.internal.common;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.preferences.PreferencesStorage;
import com.brivirex.sdk.utils.Logger;

/**
 * Device and host app information the flow manager is built with. Nothing reads any of its
 * values, so it keeps nothing of what it is built from.
 */
public final class DeviceInfoRepository {

    public DeviceInfoRepository(@NonNull PreferencesStorage preferencesStorage,
                                @NonNull Logger logger,
                                @NonNull PackageManager packageManager,
                                @NonNull AppStorage appStorage) {
    }
}
