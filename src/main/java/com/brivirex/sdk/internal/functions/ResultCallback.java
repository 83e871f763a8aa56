package com.brivirex.sdk.internal.functions;

/** Gets the value or the error of a Call; the other one is null. */
public interface ResultCallback<T, E> {
    void accept(T result, E error) throws Exception;
}
