package com.brivirex.sdk.internal.deeplinks;

import androidx.annotation.NonNull;

import com.brivirex.sdk.utils.Logger;

import java.util.ArrayList;

/** The deeplink handlers, tried in the order they were added (see CandlestickSdkImpl.handleDeeplink). */
public final class DeeplinksManager {

    @NonNull
    public final Logger logger;
    @NonNull
    public final ArrayList<DeeplinkHandler> handlers = new ArrayList<>();

    public DeeplinksManager(@NonNull Logger logger) {
        this.logger = logger;
    }

    public void addHandler(@NonNull DeeplinkHandler handler) {
        handlers.add(handler);
    }
}
