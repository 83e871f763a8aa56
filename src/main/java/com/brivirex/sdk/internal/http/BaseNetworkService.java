/*
 * sendRequest picks an executor and defers execute until the Call is subscribed. execute adds the
 * authorization and answers a 401 and a challenge. perform retries refused connections, and
 * performOnce makes one HttpURLConnection exchange. The authenticator and challenger are set after
 * construction and may be absent. Each request reads them once, so one request uses the same
 * instances throughout.
 */
package com.brivirex.sdk.internal.http;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.NetworkServiceDebugHeaders;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.auth.AuthenticatorImpl;
import com.brivirex.sdk.internal.core.RecaptchaChallenger;
import com.brivirex.sdk.internal.utils.StreamUtils;
import com.brivirex.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * HTTP client of the SDK on {@link HttpURLConnection}. Requests run when their {@link Call} is
 * subscribed, on the service's own threads: ordinary requests share a small queue, priority
 * requests get a thread at once, and a request subscribed from one of these threads (a token
 * refresh asked for by the authenticator) runs in place.
 */
public abstract class BaseNetworkService {
    private static final String TAG = "BaseNetworkService";
    /**
     * Applied to every connection; the connect timeout instead comes from each request.
     */
    public static final int READ_TIMEOUT_MS = 30000;
    /** Further attempts for a request that is not fast-fail when the connection is refused. */
    public static final int CONNECT_RETRIES = 2;

    /**
     * Only threads made by THREADS set this, so a null value means the caller is not a network
     * thread.
     */
    private static final ThreadLocal<Boolean> NETWORK_THREAD = new ThreadLocal<>();
    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(() -> {
            // Set before the pool's worker loop starts, so the flag holds for every task that
            // thread later runs.
            NETWORK_THREAD.set(Boolean.TRUE);
            runnable.run();
        }, "candlestick-network");
        // Daemon threads do not keep the process alive when only requests are left running.
        thread.setDaemon(true);
        return thread;
    };

    public final Logger logger;
    /**
     * At most four ordinary requests run at once; further ones wait in the pool's queue.
     */
    public final ExecutorService requestExecutor = Executors.newFixedThreadPool(4, THREADS);
    /**
     * A cached pool starts a new thread when none is idle, so a priority request never waits
     * behind others.
     */
    public final ExecutorService priorityExecutor = Executors.newCachedThreadPool(THREADS);

    /**
     * Volatile because setters may run on another thread than the network threads that read these
     * fields.
     */
    public volatile AuthenticatorImpl authenticator;
    public volatile RecaptchaChallenger challenger;

    public BaseNetworkService(Context context, Logger logger) {
        this.logger = logger;
    }

    /** Puts the SDK version header(s) the API routes on. */
    public abstract void putTargetVersion(Map<String, String> headers);

    /** Tokens reach requests through the {@link #setAuthenticator authenticator}; the manager is not kept. */
    public void setAccessTokenManager(AccessTokenManager accessTokenManager) {
    }

    public void setAuthenticator(AuthenticatorImpl authenticator) {
        this.authenticator = authenticator;
    }

    public void setChallenger(RecaptchaChallenger challenger) {
        this.challenger = challenger;
    }

    /**
     * Sends the request on subscribe. A 401 on an authenticated request refreshes the token once and
     * retries; a challenge answer is shown through the challenger and the request retried; any
     * other non-2xx answer fails the call with {@link HttpStatusException}.
     */
    public Call<HttpResponse> sendRequest(@NonNull final HttpRequest request) {
        final Executor queue = request.priorityRequest ? priorityExecutor : requestExecutor;
        Executor executor = command -> {
            // A request subscribed from a request already running takes no second pool slot.
            // Queuing it could leave it waiting on the four-thread pool its caller occupies.
            if (NETWORK_THREAD.get() != null) {
                command.run();
            } else {
                queue.execute(command);
            }
        };
        return Call.<HttpResponse>fromCallable(() -> execute(request)).subscribeOn(executor);
    }

    /**
     * Passes the response on: {@link #sendRequest} has already failed the call on any non-2xx
     * answer, so only successful responses get here.
     */
    public Call<HttpResponse> throwOnBadResponse(HttpResponse response) {
        return Call.just(response);
    }

    /** The response body as a JSON object. */
    public Call<JSONObject> parseStandardJsonResponse(final HttpResponse response) {
        // org.json rejects any body that is not an object, including the empty string an answer
        // without a body yields, and the call then fails.
        return Call.fromCallable(() -> new JSONObject(response.body));
    }

    private HttpResponse execute(HttpRequest request) throws Exception {
        AuthenticatorImpl authenticator = this.authenticator;
        // Both are needed: a request marked unauthenticated, or no authenticator set, sends no
        // Authorization header and gets no refresh.
        boolean authorize = request.authenticated && authenticator != null;
        String authorization = authorize ? authenticator.authorization() : null;

        HttpResponse response = perform(request, authorization);
        // Only one refresh: if refresh returns null, or the retry is again a 401, that response
        // falls through and fails as non-2xx.
        if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED && authorize) {
            String refreshed = authenticator.refresh();
            if (refreshed != null) {
                authorization = refreshed;
                response = perform(request, authorization);
            }
        }

        // Checked on the response after any refresh, and answered once. The retried response is
        // not checked for a further challenge, and it reuses the same authorization.
        RecaptchaChallenger challenger = this.challenger;
        String challengeId = RecaptchaChallenger.challengeIdOf(response);
        if (challengeId != null && challenger != null) {
            logger.i(TAG, String.format("Challenge %s required for %s.", challengeId, request.url));
            challenger.solve(challengeId);
            response = perform(request, authorization);
        }

        // For example, a 404 with body "{}" fails the call with the message "HTTP 404: {}".
        if (!response.isSuccessful()) {
            throw new HttpStatusException(response);
        }
        return response;
    }

    private HttpResponse perform(HttpRequest request, @Nullable String authorization) throws IOException {
        // A fast-fail request gets 1 attempt, others 3. With 3, attempt 1 is refused and sleeps
        // 250 ms, attempt 2 sleeps 500 ms, and attempt 3 rethrows. Only ConnectException is
        // retried; other IO errors leave at once.
        int attempts = request.fastFail ? 1 : 1 + CONNECT_RETRIES;
        for (int attempt = 1; ; attempt++) {
            try {
                return performOnce(request, authorization);
            } catch (ConnectException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                logger.d(TAG, String.format(Locale.ROOT, "Retrying %s after %s.", request.url, e.getMessage()));
                try {
                    Thread.sleep(250L * attempt);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and gives up with the last connect error instead
                    // of retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private HttpResponse performOnce(HttpRequest request, @Nullable String authorization) throws IOException {
        URL url = new URL(buildUrl(request));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(request.method);
            // The narrowing to int is fine in practice: HttpRequest turns 0 or less into 15000.
            connection.setConnectTimeout((int) request.connectTimeoutMs);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // Insertion order sets precedence, since a later put replaces an earlier key. Request
            // headers override the defaults and the version headers, and Authorization goes last
            // so no request header replaces it.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "application/json");
            if (request.body != null) {
                headers.put("Content-Type", "application/json; charset=utf-8");
            }
            putTargetVersion(headers);
            headers.putAll(request.headers);
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Runs after the map is written, so anything it sets is the last value for its header.
            NetworkServiceDebugHeaders.applyHeaders(connection);

            // POST, PUT and PATCH always send a body, zero bytes when none is given.
            boolean hasBody = request.body != null || "POST".equals(request.method)
                    || "PUT".equals(request.method) || "PATCH".equals(request.method);
            if (hasBody) {
                byte[] bytes = request.body != null ? request.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // From 400 up the body is in the error stream; a null error stream reads as an empty
            // body.
            InputStream stream = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            String body = readBody(stream);
            logger.d(TAG, String.format(Locale.ROOT, "%s %s -> %d", request.method, url, status));
            return new HttpResponse(status, body);
        } finally {
            // Disconnects on every path, including failed writes and reads.
            connection.disconnect();
        }
    }

    private static String buildUrl(HttpRequest request) throws IOException {
        if (request.queryParams.isEmpty()) {
            return request.url;
        }
        StringBuilder url = new StringBuilder(request.url);
        char separator = request.url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> param : request.queryParams.entrySet()) {
            // Null values are skipped; if all are null the URL stays unchanged.
            if (param.getValue() == null) {
                continue;
            }
            url.append(separator)
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }

    private static String readBody(@Nullable InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return StreamUtils.readString(in);
        }
    }

    /** A non-2xx API answer: its status (the message also gives the body). */
    public static final class HttpStatusException extends IOException {
        /**
         * Kept so callers can branch on the status without parsing the message.
         */
        public final int status;

        public HttpStatusException(HttpResponse response) {
            super(String.format(Locale.ROOT, "HTTP %d: %s", response.status, response.body));
            this.status = response.status;
        }
    }
}
