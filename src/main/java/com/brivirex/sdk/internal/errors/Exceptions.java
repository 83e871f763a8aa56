package com.brivirex.sdk.internal.errors;

public final class Exceptions {
    private Exceptions() {}

    /** Throws errors and unchecked exceptions as they are; wraps a checked one. */
    public static RuntimeException propagate(Throwable error) {
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        throw new RuntimeException(error);
    }
}
