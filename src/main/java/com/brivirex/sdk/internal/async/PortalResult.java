/*
 * A value-less counterpart of Call. Each PortalResult either completes or fails, and operators are
 * built with lift from Relay objects that observe the source and forward onComplete or onError
 * only while their ApiResult handle is not cancelled. andThen chains a second source after the
 * first completes and shares one handle between the two, so a single cancel covers both. The
 * subscribe overload with callbacks returns the outermost handle, and blockingAwait waits on a
 * latch for either outcome.
 */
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
                // The handle is given to the observer before the action runs, and the action runs
                // synchronously on the subscribing thread.
                ApiResult handle = new ApiResult();
                observer.onSubscribe(handle);
                try {
                    action.run();
                } catch (Throwable error) {
                    // If the handle is cancelled while the action runs, neither its error nor its
                    // completion is reported.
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
        // A PortalResult is returned as is; any other CompletionCallback gets a plain delegating
        // subscribe with no cancellation checks added.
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
        return lift(observer -> new Relay(observer) {
            @Override
            public void onComplete() {
                // The next source is only subscribed after this one completes, and an error from
                // the first skips it through Relay.onError. The shared handle lets one cancel stop
                // either stage.
                if (!handle.isCancelled()) {
                    next.subscribe(new Relay(observer, handle));
                }
            }
        });
    }

    /** Delivers the completion or the error through the executor. */
    public final PortalResult observeOn(Executor executor) {
        return lift(observer -> new Relay(observer) {
            @Override
            public void onComplete() {
                // The completion is posted as a task, and Relay.onComplete checks cancellation
                // when the task runs on the executor.
                executor.execute(super::onComplete);
            }

            @Override
            public void onError(Throwable error) {
                executor.execute(() -> super.onError(error));
            }
        });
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
                        // An exception from the completion callback is passed to this observer's
                        // onError, which sends it to the error handler unless the handle is
                        // cancelled.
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
                        // An exception thrown by the error handler itself is only logged and goes
                        // nowhere else.
                        Log.e("PortalResult", "Error handler failed.", failure);
                    }
                }
            }
        });
        return handle;
    }

    /** Waits for completion; an error is thrown unchecked. */
    public final void blockingAwait() {
        // The latch is counted down by either outcome. Whatever the callback thread writes before
        // countDown is visible once await returns, so failure[0] can be read safely here.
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

    private interface Operator {
        Relay apply(CallCallback downstream);
    }

    private PortalResult lift(Operator operator) {
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                Relay relay = operator.apply(observer);
                // The downstream holds the relay's handle before the source is subscribed, and the
                // relay's onSubscribe then attaches the source's handle as its upstream.
                observer.onSubscribe(relay.handle);
                PortalResult.this.subscribe(relay);
            }
        };
    }

    /** Observes a source for one downstream observer and passes on what comes, unless the handle was cancelled. */
    static class Relay implements CallCallback {
        final CallCallback downstream;
        /**
         * This is the handle the downstream holds. andThen and Call.flatMapCompletable pass in an
         * existing handle so that several stages share one cancel.
         */
        final ApiResult handle;

        Relay(CallCallback downstream) {
            this(downstream, new ApiResult());
        }

        Relay(CallCallback downstream, ApiResult handle) {
            this.downstream = downstream;
            this.handle = handle;
        }

        @Override
        public void onSubscribe(ApiResult result) {
            handle.setUpstream(result);
        }

        @Override
        public void onComplete() {
            if (!handle.isCancelled()) {
                downstream.onComplete();
            }
        }

        @Override
        public void onError(Throwable error) {
            if (!handle.isCancelled()) {
                downstream.onError(error);
            }
        }
    }
}
