/*
 * Backend environments the SDK can target, plus a lenient parser from names.
 */
package com.brivirex.sdk;

import android.text.TextUtils;

public enum CandlestickEnvironment {
    PRODUCTION,
    STAGING,
    DEVELOPMENT;

    /**
     * Null, empty or unmatched names (matching is case-sensitive) return defaultValue instead of
     * throwing.
     */
    public static CandlestickEnvironment safeValueOf(String name, CandlestickEnvironment defaultValue) {
        if (!TextUtils.isEmpty(name)) {
            try {
                return CandlestickEnvironment.valueOf(name);
            } catch (IllegalArgumentException ignore) {}
        }
        return defaultValue;
    }
}
