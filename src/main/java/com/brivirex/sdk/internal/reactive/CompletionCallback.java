package com.brivirex.sdk.internal.reactive;

import com.brivirex.sdk.internal.async.CallCallback;

/** A source that completes or fails, without a value. */
public interface CompletionCallback {
    void subscribe(CallCallback observer);
}
