package com.brivirex.sdk;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

/**
 * Defines a dummy header utility class
 */
public class NetworkServiceDebugHeaders {
    /**
     * Adds nothing, so the connection's request headers are left unchanged.
     */
    public static void applyHeaders(@NonNull HttpURLConnection connection) {
    }
}
