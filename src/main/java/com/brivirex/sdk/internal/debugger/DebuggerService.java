package com.brivirex.sdk.internal.debugger;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.debug.DebuggerServiceConfig;

/** The SDK's debugging aids; none reads the config yet, so it is not kept. */
public final class DebuggerService {

    public DebuggerService(@NonNull DebuggerServiceConfig config) {
    }
}
