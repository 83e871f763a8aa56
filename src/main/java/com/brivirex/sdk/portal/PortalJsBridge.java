/*
 * Answers the portal's native XHR calls. The handler method takes each intercepted request, and
 * perform picks one action by its exact path. Each action reads its inputs from query parameters
 * through the private helpers, which refuse missing or malformed input with an XhrException. The
 * handler turns the outcome into a JSON WebResourceResponse: a result object gives 200, an unknown
 * path 404, an XhrException its own status, and any other Throwable 500. Every answer goes through
 * response(), so all carry the same CORS and no-store headers. Close button changes are handed to
 * mainHandler and answered at once, while the other waiting actions answer only after their work
 * ends.
 */
package com.brivirex.sdk.portal;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.impl.AppConnectManagerImpl;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.common.FlowSecretsRepository;
import com.brivirex.sdk.internal.common.GaidRepository;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.internal.url.UrlHandler;
import com.brivirex.sdk.internal.utils.StreamUtils;
import com.brivirex.sdk.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the portal's XHR calls to {@link XhrUrls}. Runs on the thread the WebView asks for the
 * response on (not the main thread), so the calls that wait (token refresh, URL requests, the
 * reCAPTCHA and phone auth overlays) block that thread only; close button state changes are posted
 * to the main thread.
 */
public class PortalJsBridge extends UrlHandler<WebResourceResponse> {

    /**
     * Limits for performUrlRequest's connection. A request that stalls past them throws a
     * SocketTimeoutException, which is an IOException, so the portal gets 500.
     */
    public static final int URL_REQUEST_CONNECT_TIMEOUT_MS = 15_000;
    public static final int URL_REQUEST_READ_TIMEOUT_MS = 30_000;

    @Nullable public final String userId;
    @NonNull public final Logger logger;
    @NonNull public final RecaptchaPortalService recaptchaPortalService;
    @NonNull public final AccessTokenManager accessTokenManager;
    @NonNull public final AppConnectManagerImpl appConnectManager;
    @NonNull public final FirebasePhoneAuthPortalService firebasePhoneAuthPortalService;
    @NonNull public final PortalCloseButtonManager closeButtonManager;
    @NonNull public final CustomTabsPresenter customTabsPresenter;
    @NonNull public final PortalDismissManager dismissManager;
    @NonNull public final GaidRepository gaidRepository;
    @NonNull public final FlowSecretsRepository flowSecretsRepository;

    /**
     * Bound to the main looper, so posted work runs there whatever thread this bridge answers on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PortalJsBridge(@Nullable String userId,
                          @NonNull Logger logger,
                          @NonNull RecaptchaPortalService recaptchaPortalService,
                          @NonNull AccessTokenManager accessTokenManager,
                          @NonNull AppConnectManagerImpl appConnectManager,
                          @NonNull FirebasePhoneAuthPortalService firebasePhoneAuthPortalService,
                          @NonNull PortalCloseButtonManager closeButtonManager,
                          @NonNull CustomTabsPresenter customTabsPresenter,
                          @NonNull PortalDismissManager dismissManager,
                          @NonNull GaidRepository gaidRepository,
                          @NonNull FlowSecretsRepository flowSecretsRepository) {
        // The base class gets XhrUrls.baseUri, the root that every action URL in XhrUrls is built
        // on.
        super(XhrUrls.baseUri);
        this.userId = userId;
        this.logger = logger;
        this.recaptchaPortalService = recaptchaPortalService;
        this.accessTokenManager = accessTokenManager;
        this.appConnectManager = appConnectManager;
        this.firebasePhoneAuthPortalService = firebasePhoneAuthPortalService;
        this.closeButtonManager = closeButtonManager;
        this.customTabsPresenter = customTabsPresenter;
        this.dismissManager = dismissManager;
        this.gaidRepository = gaidRepository;
        this.flowSecretsRepository = flowSecretsRepository;
    }

    /** An action's refusal: the portal gets this status and message. */
    public static final class XhrException extends Exception {
        public final int status;
        @NonNull public final String reason;

        public XhrException(int status, @NonNull String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }

        /** A missing or malformed input. */
        public static XhrException badRequest(String message) {
            // Every input check in this class refuses through here with 400.
            return new XhrException(400, "Bad Request", message);
        }
    }

    @Nullable
    @Override
    public WebResourceResponse handleUrlWithCorrectSchemeAndAuthority(@NonNull Uri uri, @NonNull String sdkToken) {
        // A URI without a path gets "", which matches no case in perform and so answers 404.
        final String path = uri.getPath() == null ? "" : uri.getPath();
        logger.d("PortalJsBridge", String.format("XHR %s", path));
        // XhrException is caught before Throwable so a refusal keeps its own status. Anything
        // else, including Errors and RuntimeExceptions from the blocking calls, still gets an
        // answer.
        try {
            final JSONObject result = perform(path, uri);
            if (result == null) {
                return error(404, "Not Found", String.format("Unknown XHR action '%s'.", path));
            }
            return response(200, "OK", result);
        } catch (XhrException e) {
            logger.w("PortalJsBridge", String.format("XHR %s refused: %s", path, e.getMessage()));
            return error(e.status, e.reason, e.getMessage());
        } catch (Throwable e) {
            logger.e("PortalJsBridge", String.format("XHR action %s failed.", path), e);
            // String.valueOf turns a null message into the text "null" instead of falling back to
            // the reason.
            return error(500, "Internal Server Error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Runs the action for the path; null when no action has that path.
     */
    @Nullable
    public JSONObject perform(@NonNull String path, @NonNull Uri uri) throws Exception {
        // Matching is exact and case-sensitive: "/close-portal/" or "/Close-Portal" answers 404.
        switch (path) {
            case XhrUrls.CLOSE_PORTAL_PATH:
                return closePortal();
            case XhrUrls.RESET_CLOSE_BUTTON_COUNTDOWN_PATH:
                return resetCloseButtonCountdown(uri);
            case XhrUrls.PERSIST_AUTH_TOKENS_PATH:
                return persistAuthTokens(uri);
            case XhrUrls.OPEN_URL_PATH:
                return openUrl(uri);
            case XhrUrls.REFRESH_ACCESS_TOKEN_PATH:
                return refreshAccessToken();
            case XhrUrls.REQUEST_IDFA_PATH:
            case XhrUrls.REQUEST_IDFA_OR_OPEN_SETTINGS_PATH:
                // Android has no tracking permission prompt to show first: both answer the
                // advertising id when the user allows it.
                return requestIdfa();
            case XhrUrls.PERFORM_URL_REQUEST_PATH:
                return performUrlRequest(uri);
            case XhrUrls.SHOW_RECAPTCHA_PATH:
                return showReCaptcha(uri);
            case XhrUrls.SET_CLOSE_BUTTON_BEHAVIOR_PATH:
                return setCloseButtonBehavior(uri);
            case XhrUrls.SHOW_FIREBASE_PHONE_AUTH_PATH:
                return showFirebasePhoneAuth(uri);
            case XhrUrls.FLOW_SECRETS_PATH:
                return flowSecrets(uri);
            default:
                return null;
        }
    }

    public JSONObject closePortal() {
        dismissManager.dismiss("portal");
        return new JSONObject();
    }

    public JSONObject resetCloseButtonCountdown(@NonNull Uri uri) throws XhrException, JSONException {
        final String rawSeconds = required(uri, "seconds");
        final long seconds;
        try {
            // Surrounding spaces are trimmed, so " 5 " gives 5. "5.5", "abc" or a value beyond the
            // long range throws NumberFormatException and answers 400.
            seconds = Long.parseLong(rawSeconds.trim());
        } catch (NumberFormatException e) {
            throw XhrException.badRequest(String.format("'seconds' is not a number: %s", rawSeconds));
        }
        // The manager's LiveData and timers belong to the main thread.
        mainHandler.post(() -> closeButtonManager.resetCloseButtonCountdown(seconds));
        // Echoes the parsed value before the main thread has applied it, e.g. seconds=%205 answers
        // {"seconds":5}.
        return new JSONObject().put("seconds", seconds);
    }

    /**
     * Stores the tokens the portal's sign-in produced and publishes the state they give
     * (CONNECTED for a valid access token).
     */
    public JSONObject persistAuthTokens(@NonNull Uri uri) throws XhrException, JSONException {
        final String accessToken = required(uri, "accessToken");
        // Optional: when absent, null is passed to persistTokens.
        final String refreshToken = uri.getQueryParameter("refreshToken");
        // Checked before anything is stored, so a bad token answers 400 and leaves the stored
        // tokens and state as they were.
        if (!new AccessToken(accessToken).isValid()) {
            throw XhrException.badRequest("The access token is not a valid, unexpired token.");
        }
        final TokenState state = accessTokenManager.persistTokens(accessToken, refreshToken);
        appConnectManager.onAppConnected(state);
        // The status is read back after onAppConnected, so the answer reflects the state just
        // published.
        return new JSONObject().put("status", appConnectManager.getState().getStatus().name());
    }

    public JSONObject openUrl(@NonNull Uri uri) throws XhrException {
        // A URL that is not http(s) answers 400 before custom tabs are opened.
        final Uri target = httpUri(required(uri, "url"));
        customTabsPresenter.presentCustomTabs(target);
        return new JSONObject();
    }

    /**
     * Refreshes the session now and publishes the resulting state. An ended session answers 401.
     */
    public JSONObject refreshAccessToken() throws Exception {
        // Blocks this thread until the session fetch ends. A failed fetch makes blockingGet throw,
        // which answers 500 without anything being published.
        final TokenState state = accessTokenManager.fetchSession(userId, true).blockingGet();
        // The state is published before the check below, so an ended session is still announced
        // even though the portal gets 401.
        appConnectManager.onAppConnected(state);
        final AccessToken accessToken = state.getAccessToken();
        if (accessToken == null || !accessToken.isValid()) {
            throw new XhrException(401, "Unauthorized", "The session has ended.");
        }
        return new JSONObject().put("jwt", accessToken.value);
    }

    public JSONObject requestIdfa() throws JSONException {
        final Optional<String> advertisingId = gaidRepository.getAdvertisingId();
        // The "idfa" key is always present, holding JSON null when no advertising id is available.
        return new JSONObject().put("idfa", advertisingId.isPresent() ? advertisingId.get() : JSONObject.NULL);
    }

    /**
     * Makes the request natively, free of the page's CORS rules, and answers what came back.
     */
    public JSONObject performUrlRequest(@NonNull Uri uri) throws XhrException, IOException, JSONException {
        final Uri target = httpUri(required(uri, "url"));
        // A missing or empty method means GET. Locale.ROOT makes the upper-casing independent of
        // the device locale.
        final String method = optional(uri, "method", "GET").toUpperCase(Locale.ROOT);
        // Optional, but when given it must be a JSON object or the call answers 400.
        final JSONObject headers = jsonParameter(uri, "headers");
        final String body = uri.getQueryParameter("body");

        final HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
        try {
            // A method HttpURLConnection does not support throws ProtocolException, an
            // IOException, and the portal gets 500.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(URL_REQUEST_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(URL_REQUEST_READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    final String name = it.next();
                    // optString sends non-string values as their text, so {"X-Count": 3} sends the
                    // header value "3".
                    connection.setRequestProperty(name, headers.optString(name));
                }
            }
            // A body is sent only for methods other than GET and HEAD, so a body given with GET is
            // dropped. Without a body no output stream is opened.
            if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // Sends the request if the body write has not already done so, and waits for the
            // status line. An unreachable host throws here.
            final int status = connection.getResponseCode();
            final JSONObject responseHeaders = new JSONObject();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection keys the status line under null, so skipping it keeps only
                // real headers.
                if (header.getKey() != null) {
                    // Repeated headers are merged, e.g. two Set-Cookie values become one string
                    // joined by ", ".
                    responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                }
            }
            // For 4xx and 5xx getInputStream would throw, so the error stream is read instead. It
            // can be null when there is no body, which gives "".
            final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String responseBody = stream == null ? "" : StreamUtils.readString(stream);
            // The remote status travels inside the JSON. The XHR itself answers 200 even when the
            // remote server answered 404.
            return new JSONObject()
                    .put("status", status)
                    .put("headers", responseHeaders)
                    .put("body", responseBody);
        } finally {
            // In finally, so the connection is released even when writing, reading or building the
            // JSON throws.
            connection.disconnect();
        }
    }

    /** Shows the reCAPTCHA portal and answers once it has closed. */
    public JSONObject showReCaptcha(@NonNull Uri uri) throws XhrException, JSONException {
        final String challengeId = required(uri, "challengeId");
        // Blocks until the reCAPTCHA overlay completes. If it completes with an error,
        // blockingAwait throws and the portal gets 500.
        recaptchaPortalService.showRecaptcha(challengeId).blockingAwait();
        return new JSONObject().put("challengeId", challengeId);
    }

    public JSONObject setCloseButtonBehavior(@NonNull Uri uri) throws XhrException {
        final JSONObject json = jsonParameter(uri, "behavior");
        // A missing or empty 'behavior' lands here. Text that is not a JSON object was already
        // refused inside jsonParameter.
        if (json == null) {
            throw XhrException.badRequest("'behavior' is missing.");
        }
        final CloseButtonBehavior behavior;
        try {
            behavior = CloseButtonBehavior.fromJson(json);
        } catch (JSONException e) {
            throw XhrException.badRequest(String.format("Invalid close button behavior: %s", e.getMessage()));
        }
        // Read on the main thread when the close button is clicked.
        mainHandler.post(() -> closeButtonManager.setCloseButtonBehavior(behavior));
        // Answers before the posted change has run on the main thread.
        return new JSONObject();
    }

    /** Shows the phone auth portal and answers once it has closed. */
    public JSONObject showFirebasePhoneAuth(@NonNull Uri uri) throws XhrException {
        // Both inputs are required and are checked in order, so when both are missing the message
        // names authNonceHash.
        final String authNonceHash = required(uri, "authNonceHash");
        final String phoneNumber = required(uri, "phoneNumber");
        // Blocks, like showReCaptcha, until the phone auth overlay completes. An error completion
        // answers 500.
        firebasePhoneAuthPortalService.startPortal(authNonceHash, phoneNumber).blockingAwait();
        return new JSONObject();
    }

    /** Merges the secrets given (if any) and answers all the stored ones. */
    public JSONObject flowSecrets(@NonNull Uri uri) throws XhrException, JSONException {
        final JSONObject secrets = jsonParameter(uri, "secrets");
        // Without 'secrets' nothing is stored and the call only reads.
        if (secrets != null) {
            flowSecretsRepository.putSecrets(secrets);
        }
        // Answers the repository's secrets as read after the merge, not only the ones just given.
        return new JSONObject().put("secrets", flowSecretsRepository.getSecrets());
    }

    // region helpers

    @NonNull
    private static String required(@NonNull Uri uri, @NonNull String name) throws XhrException {
        final String value = uri.getQueryParameter(name);
        // An empty value counts as missing, so "?seconds=" answers 400. A blank value such as
        // "%20" passes and is left to the caller.
        if (value == null || value.isEmpty()) {
            throw XhrException.badRequest(String.format("'%s' is missing.", name));
        }
        return value;
    }

    @NonNull
    private static String optional(@NonNull Uri uri, @NonNull String name, @NonNull String defaultValue) {
        final String value = uri.getQueryParameter(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @Nullable
    private static JSONObject jsonParameter(@NonNull Uri uri, @NonNull String name) throws XhrException {
        final String value = uri.getQueryParameter(name);
        // An absent or empty value is not an error here; each caller decides whether null is
        // allowed.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Only an object parses: an array such as "[1]" or plain text throws JSONException and
            // answers 400.
            return new JSONObject(value);
        } catch (JSONException e) {
            throw XhrException.badRequest(String.format("'%s' is not a JSON object.", name));
        }
    }

    @NonNull
    private static Uri httpUri(@NonNull String url) throws XhrException {
        final Uri target = Uri.parse(url);
        final String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || target.getHost() == null) {
            throw XhrException.badRequest(String.format("Not an http(s) URL: %s", url));
        }
        return target;
    }

    /** Headers that let a page of another origin (remote or embedded portal) read the answer. */
    @NonNull
    public static Map<String, String> corsHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "*");
        // no-store keeps the WebView from replaying a cached answer for the same action URL.
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    @NonNull
    public static WebResourceResponse response(int status, @NonNull String reason, @NonNull JSONObject body) {
        return new WebResourceResponse("application/json", "UTF-8", status, reason, corsHeaders(),
                new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @NonNull
    public static WebResourceResponse error(int status, @NonNull String reason, @Nullable String message) {
        final JSONObject body = new JSONObject();
        try {
            // A null message falls back to the reason phrase, e.g. {"error":"Bad Request"}.
            body.put("error", message == null ? reason : message);
        } catch (JSONException ignored) {
            // A string value under a fixed key cannot fail.
        }
        return response(status, reason, body);
    }

    // endregion
}
