/*
 * A consumer of one value that may throw a checked exception.
 */
package com.brivirex.sdk.internal.functions;

public interface ThrowingConsumer<T> {
    void accept(T value) throws Exception;
}
