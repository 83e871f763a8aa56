/*
 * A single-method callback that takes one value and returns nothing, so a lambda can implement it.
 */
package com.brivirex.sdk.internal.consumer;

public interface Consumer<T> {
    void accept(T value);
}
