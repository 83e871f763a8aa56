package com.brivirex.sdk.internal.observers;

import com.brivirex.sdk.internal.consumer.Consumer;
import com.brivirex.sdk.internal.functions.ThrowingConsumer;

public final class ConsumerObservers {
    private ConsumerObservers() {}

    /** Wraps a plain consumer as the observer of a Flowable. */
    public static <T> ThrowingConsumer<T> of(Consumer<T> consumer) {
        return consumer::accept;
    }
}
