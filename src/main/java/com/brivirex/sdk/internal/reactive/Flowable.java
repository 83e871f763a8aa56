/*
 * A minimal push stream. Subclasses implement subscribeActual, and subscribe wraps the consumer so
 * it stops after the handle is cancelled and any exception it throws is logged instead of thrown.
 * map, distinctUntilChanged and observeOn each return a new Flowable that calls the parent's
 * subscribeActual with a wrapping consumer and the same handle. Because of this, cancelling the
 * one handle reaches every stage of the chain.
 */
package com.brivirex.sdk.internal.reactive;

import android.util.Log;

import com.brivirex.sdk.internal.function.ValueMapper;
import com.brivirex.sdk.internal.functions.ThrowingConsumer;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.Objects;
import java.util.concurrent.Executor;

/** A stream of values. A subscriber gets values until its handle is cancelled. */
public abstract class Flowable<T> {

    protected abstract void subscribeActual(ThrowingConsumer<? super T> consumer, ApiResult handle);

    public final ApiResult subscribe(ThrowingConsumer<? super T> consumer) {
        // The handle is created before the source runs, so the source can link upstream work to it
        // and the guard below checks that same handle.
        ApiResult handle = new ApiResult();
        subscribeActual(value -> {
            if (!handle.isCancelled()) {
                try {
                    consumer.accept(value);
                } catch (Exception error) {
                    Log.w("Flowable", "Subscriber failed.", error);
                }
            }
        }, handle);
        return handle;
    }

    public final <R> Flowable<R> map(ValueMapper<? super T, ? extends R> mapper) {
        return new Flowable<R>() {
            @Override
            protected void subscribeActual(ThrowingConsumer<? super R> consumer, ApiResult handle) {
                // Operators call subscribeActual directly, so the guard in subscribe wraps only
                // the consumer given to subscribe. An exception from the mapper goes back to the
                // source that delivered the value.
                Flowable.this.subscribeActual(value -> consumer.accept(mapper.apply(value)), handle);
            }
        };
    }

    /** Drops a value equal to the one before it. */
    public final Flowable<T> distinctUntilChanged() {
        return new Flowable<T>() {
            @Override
            protected void subscribeActual(ThrowingConsumer<? super T> consumer, ApiResult handle) {
                // The handle serves as the "nothing seen yet" marker, since no emitted value can
                // be that handle. The first value, even null, therefore always passes; for
                // example, A, A, B, null, null delivers A, B, null.
                Object[] last = {handle};
                Flowable.this.subscribeActual(value -> {
                    if (last[0] != handle && Objects.equals(last[0], value)) {
                        return;
                    }
                    last[0] = value;
                    consumer.accept(value);
                }, handle);
            }
        };
    }

    /** Delivers each value through the executor. */
    public final Flowable<T> observeOn(Executor executor) {
        return new Flowable<T>() {
            @Override
            protected void subscribeActual(ThrowingConsumer<? super T> consumer, ApiResult handle) {
                // Cancellation is checked again on the executor, because the handle can be
                // cancelled between posting a value and running it.
                Flowable.this.subscribeActual(value -> executor.execute(() -> {
                    if (!handle.isCancelled()) {
                        try {
                            consumer.accept(value);
                        } catch (Exception error) {
                            Log.w("Flowable", "Subscriber failed.", error);
                        }
                    }
                }), handle);
            }
        };
    }
}
