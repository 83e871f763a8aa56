package com.brivirex.sdk.internal.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

/** Whether debugging aids may be used: only in a debuggable host app. */
public final class DebuggerServiceConfig {

    @NonNull
    public final Context context;

    public DebuggerServiceConfig(@NonNull Context context) {
        this.context = context;
    }

    /** True when the host app is built debuggable. */
    public boolean isDebuggable() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
