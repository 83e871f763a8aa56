package com.brivirex.sdk.internal.app;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

/**
 * The SDK's context: a wrapper of the application context, so no Activity passed in is retained.
 */
public final class SdkAppContext extends ContextWrapper {

    public SdkAppContext(@NonNull Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
