package com.brivirex.sdk.internal.debugger;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.debug.DebuggerServiceConfig;

/** The SDK's debugging aids; what they may do is decided by its config. */
public final class DebuggerService {

    @NonNull
    public final DebuggerServiceConfig config;

    public DebuggerService(@NonNull DebuggerServiceConfig config) {
        this.config = config;
    }
}
