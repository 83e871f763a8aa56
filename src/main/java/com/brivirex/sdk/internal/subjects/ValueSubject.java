/*
 * Keeps the latest value in a volatile field and its consumers in a copy-on-write list. onNext
 * stores the value, then pushes it to each consumer. Subscribing registers the consumer, links a
 * handle that removes it on cancel, and then replays the current value.
 */
package com.brivirex.sdk.internal.subjects;

import android.util.Log;

import com.brivirex.sdk.internal.functions.ThrowingConsumer;
import com.brivirex.sdk.internal.reactive.Flowable;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.concurrent.CopyOnWriteArrayList;

/** Holds a current value; a new subscriber gets it first, then every later one. */
public final class ValueSubject<T> {
    /**
     * Copy-on-write lets onNext loop over a snapshot while consumers are added or removed on other
     * threads.
     */
    private final CopyOnWriteArrayList<ThrowingConsumer<? super T>> subscribers = new CopyOnWriteArrayList<>();
    private volatile T value;

    private ValueSubject(T value) {
        this.value = value;
    }

    public static <T> ValueSubject<T> createDefault(T value) {
        return new ValueSubject<>(value);
    }

    public T getValue() {
        return value;
    }

    public void onNext(T value) {
        // Stored before the loop, so a consumer that subscribes during delivery replays this new
        // value.
        this.value = value;
        for (ThrowingConsumer<? super T> subscriber : subscribers) {
            emit(subscriber, value);
        }
    }

    public Flowable<T> asObservable() {
        return new Flowable<T>() {
            @Override
            protected void subscribeActual(ThrowingConsumer<? super T> consumer, ApiResult handle) {
                subscribers.add(consumer);
                // Cancelling the subscriber's handle cancels this linked handle, which removes the
                // consumer from the list.
                handle.setUpstream(new ApiResult() {
                    @Override
                    public void cancel() {
                        super.cancel();
                        subscribers.remove(consumer);
                    }
                });
                // The replay reads the field now, so it sees any value set since the consumer was
                // added.
                emit(consumer, value);
            }
        };
    }

    /**
     * A failing consumer is only logged and stays subscribed, and the remaining consumers still
     * get the value.
     */
    private static <T> void emit(ThrowingConsumer<? super T> consumer, T value) {
        try {
            consumer.accept(value);
        } catch (Exception error) {
            Log.w("ValueSubject", "Subscriber failed.", error);
        }
    }
}
