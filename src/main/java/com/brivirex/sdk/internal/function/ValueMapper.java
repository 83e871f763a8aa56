/*
 * A mapping function that may throw a checked exception.
 */
package com.brivirex.sdk.internal.function;

public interface ValueMapper<T, R> {
    R apply(T value) throws Exception;
}
