package com.brivirex.sdk.internal.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brivirex.sdk.utils.Logger;

/** Starts activities outside the SDK from the application context. */
public final class ActivityHelper {

    private static final String TAG = "ActivityHelper";

    @NonNull public final Context context;
    @NonNull public final Logger logger;

    public ActivityHelper(@NonNull Context context, @NonNull Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Opens the URL in the app that views it (usually the browser).
     *
     * @return false when no app can open it
     */
    public boolean openUrl(@NonNull Uri uri) {
        // NEW_TASK because the application context is not an activity.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            logger.w(TAG, "No activity can open '" + uri + "'.", e);
            return false;
        }
    }
}
