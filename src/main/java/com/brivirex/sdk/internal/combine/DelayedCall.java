/*
 * The observer gets its handle at once, and the other source's handle is attached to it, so
 * cancelling during the wait also cancels the other source. On completion, the source is
 * subscribed through a Relay that passes its value on. An error from the other source goes
 * straight to the observer.
 */
package com.brivirex.sdk.internal.combine;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.reactive.CompletionCallback;
import com.brivirex.sdk.internal.reactive.SingleObserver;
import com.brivirex.sdk.internal.result.ApiResult;

/** Subscribes the source only after the other source has completed; an error of the other one ends it. */
public final class DelayedCall<T> extends Call<T> {
    public final Call<T> source;
    public final CompletionCallback other;

    public DelayedCall(Call<T> source, CompletionCallback other) {
        this.source = source;
        this.other = other;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        ApiResult handle = new ApiResult();
        observer.onSubscribe(handle);
        other.subscribe(new CallCallback() {
            @Override
            public void onSubscribe(ApiResult result) {
                handle.setUpstream(result);
            }

            @Override
            public void onComplete() {
                // If the call was cancelled while waiting, the source is never subscribed and the
                // observer gets no further signal.
                if (handle.isCancelled()) {
                    return;
                }
                source.subscribe(new Relay<T, T>(observer, handle) {
                    @Override
                    public void onSuccess(T value) {
                        deliver(value);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                // A cancelled observer hears nothing of the other source's error either.
                if (!handle.isCancelled()) {
                    observer.onError(error);
                }
            }
        });
    }
}
