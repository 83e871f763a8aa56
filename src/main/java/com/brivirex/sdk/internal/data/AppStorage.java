package com.brivirex.sdk.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Identity of the host app.
 */
public final class AppStorage {
    /** The host app's package name. */
    public final String appId;

    public AppStorage(@NonNull Context context) {
        this.appId = context.getPackageName();
    }
}
