/*
 * Static helpers for blank checks, UTF-8 form encoding and lenient int parsing; the private
 * constructor prevents instances.
 */
package com.brivirex.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtils {
    private StringUtils() {}

    /** True for a string with at least one non-blank character. */
    public static boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String encodeUrlString(String value) {
        try {
            // Form encoding, so a space becomes "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Null, blank, non-numeric or out-of-int-range text gives defaultValue, e.g. "12a".
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }
}
