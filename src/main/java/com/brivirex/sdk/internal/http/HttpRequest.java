package com.brivirex.sdk.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request as {@link BaseNetworkService} sends it. Built with {@link Builder}. */
public final class HttpRequest {
    /** Connect timeout used when the builder leaves {@link Builder#connectTimeoutMs} at 0. */
    public static final long DEFAULT_CONNECT_TIMEOUT_MS = 15000L;

    @NonNull public final String method;
    @NonNull public final String url;
    @Nullable public final String body;
    @NonNull public final Map<String, String> queryParams;
    @NonNull public final Map<String, String> headers;
    /** Priority requests skip the queue of ordinary requests. */
    public final boolean priorityRequest;
    public final long connectTimeoutMs;
    /** Fast-fail requests are not retried when the connection fails. */
    public final boolean fastFail;
    /** When false, no Authorization header is added and a 401 is not answered by a token refresh. */
    public final boolean authenticated;

    public HttpRequest(@NonNull Builder builder) {
        if (builder.url == null) {
            throw new IllegalArgumentException("Request URL is missing.");
        }
        method = builder.method;
        url = builder.url;
        body = builder.body;
        queryParams = builder.queryParams != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(builder.queryParams))
                : Collections.emptyMap();
        headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        priorityRequest = builder.priorityRequest;
        connectTimeoutMs = builder.connectTimeoutMs > 0 ? builder.connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;
        fastFail = builder.fastFail;
        authenticated = builder.authenticated;
    }

    /** Request builder; its public fields are set directly. */
    public static final class Builder {
        public final String method;
        public String url;
        public String body;
        public Map<String, String> queryParams;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public boolean priorityRequest;
        public long connectTimeoutMs;
        public boolean fastFail;
        public boolean authenticated = true;

        public Builder(@NonNull String method) {
            this.method = method;
        }
    }
}
