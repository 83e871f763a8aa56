/*
 * Each subscription wraps the source as a PortalResult. The source's completion or error is then
 * passed through the executor before the observer receives it.
 */
package com.brivirex.sdk.internal.completable;

import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.reactive.CompletionCallback;

import java.util.concurrent.Executor;

/** Observes the source's completion or error on the given scheduler. */
public final class SessionSubscriber extends PortalResult {
    public final CompletionCallback source;
    public final Executor scheduler;

    public SessionSubscriber(CompletionCallback source, Executor scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(CallCallback observer) {
        PortalResult.wrap(source).observeOn(scheduler).subscribe(observer);
    }
}
