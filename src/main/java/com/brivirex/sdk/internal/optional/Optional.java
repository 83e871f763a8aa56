/*
 * Holds a value that may be absent, with null meaning absent. Every empty Optional is the one
 * shared EMPTY instance, so emptiness is always checked through the value being null.
 */
package com.brivirex.sdk.internal.optional;

import com.brivirex.sdk.internal.consumer.Consumer;
import com.brivirex.sdk.internal.errors.Exceptions;
import com.brivirex.sdk.internal.function.ValueMapper;

import java.util.NoSuchElementException;

/** A value that may be absent; a null value is the empty Optional. */
public final class Optional<T> {
    public static final Optional EMPTY = new Optional<>(null);

    public final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> of(T value) {
        // A null value never gets its own instance. The cast is unchecked because EMPTY is a raw
        // type shared by every T.
        return value == null ? (Optional<T>) EMPTY : new Optional<>(value);
    }

    public <R> Optional<R> map(ValueMapper<? super T, ? extends R> mapper) {
        if (isEmpty()) {
            return of(null);
        }
        try {
            // A mapper that returns null yields EMPTY. An exception the mapper throws is handed to
            // Exceptions.propagate, and whatever that returns is thrown.
            return of(mapper.apply(value));
        } catch (Exception exception) {
            throw Exceptions.propagate(exception);
        }
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
