/*
 * The waiting thread blocks on this latch, which starts at count 1. onSuccess or onError stores
 * its outcome and then releases the latch, so value or error is set before the waiter resumes.
 */
package com.brivirex.sdk.internal.blocking;

import com.brivirex.sdk.internal.reactive.SingleObserver;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.concurrent.CountDownLatch;

/** Holds the value or the error of a Call for a thread that waits on it. */
public final class BlockingResultObserver<T> extends CountDownLatch implements SingleObserver<T> {
    public T value;
    public Throwable error;
    public ApiResult upstream;
    public volatile boolean cancelled;

    public BlockingResultObserver() {
        super(1);
    }

    @Override
    public void onSubscribe(ApiResult result) {
        upstream = result;
        // cancelled can be set before the upstream handle arrives; cancelling here covers that
        // case.
        if (cancelled) {
            result.cancel();
        }
    }

    @Override
    public void onSuccess(T value) {
        this.value = value;
        countDown();
    }

    @Override
    public void onError(Throwable error) {
        this.error = error;
        countDown();
    }
}
