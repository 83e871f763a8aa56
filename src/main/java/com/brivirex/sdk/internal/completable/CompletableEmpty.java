/*
 * Stateless, so the single shared INSTANCE serves every subscriber.
 */
package com.brivirex.sdk.internal.completable;

import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.result.ApiResult;

/** Completes at once. */
public final class CompletableEmpty extends PortalResult {
    public static final CompletableEmpty INSTANCE = new CompletableEmpty();

    private CompletableEmpty() {}

    @Override
    protected void subscribeActual(CallCallback observer) {
        // A fresh handle per subscriber, given before the completion signal.
        observer.onSubscribe(new ApiResult());
        observer.onComplete();
    }
}
