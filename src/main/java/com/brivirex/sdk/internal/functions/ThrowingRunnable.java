/*
 * An action without arguments that may throw a checked exception.
 */
package com.brivirex.sdk.internal.functions;

public interface ThrowingRunnable {
    void run() throws Exception;
}
