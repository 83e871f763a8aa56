/*
 * Null helpers: require returns its argument or throws NullPointerException, and areEqual uses
 * equals but treats two nulls as equal.
 */
package com.brivirex.sdk.internal.util;

public final class ExtraRequirements {
    private ExtraRequirements() {}

    public static <T> T require(T value) {
        if (value == null) {
            throw new NullPointerException("Required value was null.");
        }
        return value;
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
