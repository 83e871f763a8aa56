/*
 * A small single-result async type. create turns a Source into a Call, and map, flatMap,
 * doOnResult and observeOn build on lift, where each layer's Relay observes the layer above and
 * forwards through deliver or onError. Each forward checks the handle the layer gave its
 * downstream, so cancelling the returned ApiResult stops delivery at every layer. Subscription
 * travels upstream and results travel downstream. In create, lift and subscribeOn, the downstream
 * receives its handle before the upstream is subscribed. subscribeOn and observeOn choose the
 * threads for work and for delivery.
 */
package com.brivirex.sdk.internal.async;

import android.util.Log;

import com.brivirex.sdk.internal.blocking.BlockingResultObserver;
import com.brivirex.sdk.internal.errors.Exceptions;
import com.brivirex.sdk.internal.function.ValueMapper;
import com.brivirex.sdk.internal.functions.ResultCallback;
import com.brivirex.sdk.internal.functions.ThrowingConsumer;
import com.brivirex.sdk.internal.reactive.CompletionCallback;
import com.brivirex.sdk.internal.reactive.SingleObserver;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work that ends in one value or one error. Nothing runs until subscribe, and each subscribe runs
 * the work again. A cancelled handle stops delivery.
 */
public abstract class Call<T> {

    /** Emits to the given observer, now or later, from any thread. */
    public interface Source<T> {
        void subscribe(SingleObserver<? super T> observer) throws Exception;
    }

    protected abstract void subscribeActual(SingleObserver<? super T> observer);

    public static <T> Call<T> create(Source<T> source) {
        return new Call<T>() {
            @Override
            protected void subscribeActual(SingleObserver<? super T> observer) {
                // The emitter is handed to the source, so its done flag governs whatever the
                // source calls.
                Relay<T, T> emitter = new Relay<T, T>(observer) {
                    final AtomicBoolean done = new AtomicBoolean();

                    @Override
                    public void onSuccess(T value) {
                        // Only the first terminal call passes. For example, if a source calls
                        // onSuccess and then throws, the catch's onError is dropped.
                        if (done.compareAndSet(false, true)) {
                            deliver(value);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (done.compareAndSet(false, true)) {
                            super.onError(error);
                        }
                    }
                };
                // The observer gets the handle before the source runs, so it can cancel while the
                // work is still in progress.
                observer.onSubscribe(emitter.handle);
                try {
                    source.subscribe(emitter);
                } catch (Throwable error) {
                    emitter.onError(error);
                }
            }
        };
    }

    /**
     * An exception from the callable is caught by create's try and arrives as onError.
     */
    public static <T> Call<T> fromCallable(Callable<? extends T> callable) {
        return create(observer -> observer.onSuccess(callable.call()));
    }

    public static <T> Call<T> just(T value) {
        return create(observer -> observer.onSuccess(value));
    }

    public static <T> Call<T> error(Throwable error) {
        return create(observer -> observer.onError(error));
    }

    public final void subscribe(SingleObserver<? super T> observer) {
        subscribeActual(observer);
    }

    public final ApiResult subscribe(ThrowingConsumer<? super T> onSuccess) {
        // With no error handler, errors are only logged as a warning under tag "Call".
        return subscribe(onSuccess, error -> Log.w("Call", "Unhandled error.", error));
    }

    public final ApiResult subscribe(ThrowingConsumer<? super T> onSuccess, ThrowingConsumer<? super Throwable> onError) {
        ApiResult handle = new ApiResult();
        subscribe(new SingleObserver<T>() {
            @Override
            public void onSubscribe(ApiResult result) {
                handle.setUpstream(result);
            }

            @Override
            public void onSuccess(T value) {
                // Cancellation is checked again here, because delivery can arrive after the caller
                // cancelled the handle that this method returned.
                if (!handle.isCancelled()) {
                    try {
                        onSuccess.accept(value);
                    } catch (Throwable error) {
                        // This calls the observer's own onError, so an exception thrown by the
                        // success consumer reaches the error handler, unless the handle is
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
                        Log.e("Call", "Error handler failed.", failure);
                    }
                }
            }
        });
        return handle;
    }

    public final <R> Call<R> map(ValueMapper<? super T, ? extends R> mapper) {
        return lift(downstream -> new Relay<T, R>(downstream) {
            @Override
            public void onSuccess(T value) {
                R mapped;
                try {
                    mapped = mapper.apply(value);
                } catch (Throwable error) {
                    // Relay.onError sends a mapper exception downstream in place of a value.
                    onError(error);
                    return;
                }
                deliver(mapped);
            }
        });
    }

    public final <R> Call<R> flatMap(ValueMapper<? super T, ? extends Call<? extends R>> mapper) {
        return lift(downstream -> new Relay<T, R>(downstream) {
            @Override
            public void onSuccess(T value) {
                Call<? extends R> next;
                try {
                    next = mapper.apply(value);
                } catch (Throwable error) {
                    onError(error);
                    return;
                }
                // The inner relay shares this layer's handle, so its onSubscribe makes the inner
                // call's handle that handle's upstream, and cancelling downstream reaches the
                // inner call.
                next.subscribe(new Relay<R, R>(downstream, handle) {
                    @Override
                    public void onSuccess(R result) {
                        deliver(result);
                    }
                });
            }
        });
    }

    public final PortalResult flatMapCompletable(ValueMapper<? super T, ? extends CompletionCallback> mapper) {
        return new PortalResult() {
            @Override
            protected void subscribeActual(CallCallback observer) {
                // The completable observer gets its handle first; the upstream Call's handle is
                // attached to it in onSubscribe.
                ApiResult handle = new ApiResult();
                observer.onSubscribe(handle);
                Call.this.subscribe(new SingleObserver<T>() {
                    @Override
                    public void onSubscribe(ApiResult result) {
                        handle.setUpstream(result);
                    }

                    @Override
                    public void onSuccess(T value) {
                        CompletionCallback next;
                        try {
                            next = mapper.apply(value);
                        } catch (Throwable error) {
                            onError(error);
                            return;
                        }
                        // The completable is observed through a relay on the same handle, so its
                        // completion or error is dropped once cancelled.
                        next.subscribe(new PortalResult.Relay(observer, handle));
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

    public final Call<T> doOnSuccess(ThrowingConsumer<? super T> action) {
        return doOnResult((value, error) -> {
            if (error == null) {
                action.accept(value);
            }
        });
    }

    public final Call<T> doOnResult(ResultCallback<? super T, ? super Throwable> callback) {
        return lift(downstream -> new Relay<T, T>(downstream) {
            @Override
            public void onSuccess(T value) {
                try {
                    callback.accept(value, null);
                } catch (Throwable error) {
                    // super.onError is used so the overridden onError does not call the callback a
                    // second time with its own exception.
                    super.onError(error);
                    return;
                }
                deliver(value);
            }

            @Override
            public void onError(Throwable error) {
                try {
                    callback.accept(null, error);
                } catch (Throwable failure) {
                    // A failing callback does not replace the original error; its exception is
                    // attached as suppressed.
                    error.addSuppressed(failure);
                }
                super.onError(error);
            }
        });
    }

    /** Delivers the result through the executor. */
    public final Call<T> observeOn(Executor executor) {
        return lift(downstream -> new Relay<T, T>(downstream) {
            @Override
            public void onSuccess(T value) {
                // Each result becomes an executor task, and deliver checks cancellation when that
                // task runs, so cancelling after posting but before execution drops it.
                executor.execute(() -> deliver(value));
            }

            @Override
            public void onError(Throwable error) {
                executor.execute(() -> super.onError(error));
            }
        });
    }

    /** Runs the upstream work, subscription included, on the executor. */
    public final Call<T> subscribeOn(Executor executor) {
        return new Call<T>() {
            @Override
            protected void subscribeActual(SingleObserver<? super T> observer) {
                Relay<T, T> relay = new Relay<T, T>(observer) {
                    @Override
                    public void onSuccess(T value) {
                        deliver(value);
                    }
                };
                // The handle is given on the caller's thread, and only the upstream subscribe,
                // along with the work it starts, moves to the executor.
                observer.onSubscribe(relay.handle);
                executor.execute(() -> Call.this.subscribe(relay));
            }
        };
    }

    /** Waits for the result; an error is thrown unchecked. */
    public final T blockingGet() {
        BlockingResultObserver<T> observer = new BlockingResultObserver<>();
        // The observer records the value or the error, and await blocks until one has arrived.
        subscribe(observer);
        try {
            observer.await();
        } catch (InterruptedException exception) {
            // On interrupt, the upstream is cancelled if a handle was received, so a result that
            // arrives later is not delivered.
            observer.cancelled = true;
            if (observer.upstream != null) {
                observer.upstream.cancel();
            }
            throw Exceptions.propagate(exception);
        }
        if (observer.error != null) {
            throw Exceptions.propagate(observer.error);
        }
        return observer.value;
    }

    private interface Operator<T, R> {
        Relay<T, R> apply(SingleObserver<? super R> downstream);
    }

    private <R> Call<R> lift(Operator<T, R> operator) {
        return new Call<R>() {
            @Override
            protected void subscribeActual(SingleObserver<? super R> observer) {
                // The relay is built per subscriber, and each subscribe here subscribes the
                // upstream again, so the work reruns for every subscriber.
                Relay<T, R> relay = operator.apply(observer);
                observer.onSubscribe(relay.handle);
                Call.this.subscribe(relay);
            }
        };
    }

    /** Observes the upstream for one downstream observer and holds the downstream's handle. */
    protected abstract static class Relay<T, R> implements SingleObserver<T> {
        final SingleObserver<? super R> downstream;
        final ApiResult handle;

        protected Relay(SingleObserver<? super R> downstream) {
            this(downstream, new ApiResult());
        }

        protected Relay(SingleObserver<? super R> downstream, ApiResult handle) {
            this.downstream = downstream;
            this.handle = handle;
        }

        @Override
        public void onSubscribe(ApiResult result) {
            handle.setUpstream(result);
        }

        /**
         * Only the success path goes through deliver, and subclasses call it once they have
         * produced the downstream value.
         */
        protected final void deliver(R value) {
            if (!handle.isCancelled()) {
                downstream.onSuccess(value);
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
