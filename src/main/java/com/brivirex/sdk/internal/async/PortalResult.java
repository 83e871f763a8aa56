package com.brivirex.sdk.internal.async;

import android.util.Log;

import com.brivirex.sdk.internal.errors.Exceptions;
import com.brivirex.sdk.internal.functions.ThrowingConsumer;
import com.brivirex.sdk.internal.functions.ThrowingRunnable;
import com.brivirex.sdk.internal.reactive.CompletionCallback;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Work that completes or fails, without a value. Nothing runs until subscribe, and a cancelled
 * handle stops delivery.
 */
public abstract class PortalResult implements CompletionCallback {

    protected abstract void subscribeActual(CallCallback observer);

    @Override
    public final void subscribe(CallCallback observer) {
        subscribeActual(observer);
    }

    public static PortalResult fromAction(ThrowingRunnable action) {
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                ApiResult handle = new ApiResult();
                observer.onSubscribe(handle);
                try {
                    action.run();
                } catch (Throwable error) {
                    if (!handle.isCancelled()) {
                        observer.onError(error);
                    }
                    return;
                }
                if (!handle.isCancelled()) {
                    observer.onComplete();
                }
            }
        };
    }

    public static PortalResult wrap(CompletionCallback source) {
        if (source instanceof PortalResult) {
            return (PortalResult) source;
        }
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                source.subscribe(observer);
            }
        };
    }

    /** Completes when this and then the next source have completed; the next one starts after this. */
    public final PortalResult andThen(CompletionCallback next) {
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                ApiResult handle = new ApiResult();
                observer.onSubscribe(handle);
                PortalResult.this.subscribe(new CallCallback() {
                    @Override
                    public void onSubscribe(ApiResult result) {
                        handle.setUpstream(result);
                    }

                    @Override
                    public void onComplete() {
                        if (!handle.isCancelled()) {
                            next.subscribe(forward(observer, handle));
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (!handle.isCancelled()) {
                            observer.onError(error);
                        }
                    }
                });
            }
        };
    }

    /** Delivers the completion or the error through the executor. */
    public final PortalResult observeOn(Executor executor) {
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                ApiResult handle = new ApiResult();
                observer.onSubscribe(handle);
                PortalResult.this.subscribe(new CallCallback() {
                    @Override
                    public void onSubscribe(ApiResult result) {
                        handle.setUpstream(result);
                    }

                    @Override
                    public void onComplete() {
                        executor.execute(() -> {
                            if (!handle.isCancelled()) {
                                observer.onComplete();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        executor.execute(() -> {
                            if (!handle.isCancelled()) {
                                observer.onError(error);
                            }
                        });
                    }
                });
            }
        };
    }

    public final ApiResult subscribe(ThrowingRunnable onComplete, ThrowingConsumer<? super Throwable> onError) {
        ApiResult handle = new ApiResult();
        subscribe(new CallCallback() {
            @Override
            public void onSubscribe(ApiResult result) {
                handle.setUpstream(result);
            }

            @Override
            public void onComplete() {
                if (!handle.isCancelled()) {
                    try {
                        onComplete.run();
                    } catch (Throwable error) {
                        onError(error);
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                if (!handle.isCancelled()) {
                    try {
                        onError.accept(error);
                    } catch (Throwable failure) {
                        Log.e("PortalResult", "Error handler failed.", failure);
                    }
                }
            }
        });
        return handle;
    }

    /** Waits for completion; an error is thrown unchecked. */
    public final void blockingAwait() {
        CountDownLatch latch = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        subscribe(() -> latch.countDown(), error -> {
            failure[0] = error;
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException exception) {
            throw Exceptions.propagate(exception);
        }
        if (failure[0] != null) {
            throw Exceptions.propagate(failure[0]);
        }
    }

    /** An observer that passes completion and errors on, unless the handle was cancelled. */
    static CallCallback forward(CallCallback observer, ApiResult handle) {
        return new CallCallback() {
            @Override
            public void onSubscribe(ApiResult result) {
                handle.setUpstream(result);
            }

            @Override
            public void onComplete() {
                if (!handle.isCancelled()) {
                    observer.onComplete();
                }
            }

            @Override
            public void onError(Throwable error) {
                if (!handle.isCancelled()) {
                    observer.onError(error);
                }
            }
        };
    }
}
