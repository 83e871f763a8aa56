package com.brivirex.sdk.internal.deeplinks;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

/** One kind of deeplink the SDK handles. */
public interface DeeplinkHandler {

    /**
     * @return true when the link was this handler's and it handled it, false to let the next
     * handler try.
     */
    boolean handle(@NonNull Uri uri, @NonNull Activity activity);
}
