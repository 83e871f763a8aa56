/*
 * Turns a value-producing call into a completion. Subscribing subscribes the source and passes its
 * handle through, so cancelling the completion cancels the source. Success becomes onComplete, and
 * the error is forwarded as is.
 */
package com.brivirex.sdk.internal.completable;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.reactive.SingleObserver;
import com.brivirex.sdk.internal.result.ApiResult;

/** Completes when the call succeeds; the value is ignored. */
public final class CallAdapter<T> extends PortalResult {
    public final Call<T> source;

    public CallAdapter(Call<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(CallCallback observer) {
        source.subscribe(new SingleObserver<T>() {
            @Override
            public void onSubscribe(ApiResult result) {
                observer.onSubscribe(result);
            }

            @Override
            public void onSuccess(T value) {
                // The value is dropped; only the fact of success is signalled.
                observer.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                observer.onError(error);
            }
        });
    }
}
