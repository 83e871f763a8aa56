package com.brivirex.sdk.internal.session;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.completable.CompletableEmpty;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.http.HttpRequest;

/**
 * The session API's disconnect calls. Each completes when the API has ended the session(s) of the
 * given access token, or at once when there is no token (nothing is left to end), and fails
 * otherwise.
 */
public final class SessionFactory {
    public static final String DISCONNECT_PATH = "/v1/sessions/disconnect";
    public static final String DISCONNECT_ALL_PATH = "/v1/sessions/disconnect-all";

    public final BaseNetworkService network;
    public final ApiConfig urls;

    public SessionFactory(@NonNull BaseNetworkService network, @NonNull ApiConfig urls) {
        this.network = network;
        this.urls = urls;
    }

    /** Ends every session of the token's account. */
    @NonNull
    public PortalResult disconnectAll(@NonNull CandlestickEnvironment env, @NonNull AccessToken token) {
        return disconnect(env, DISCONNECT_ALL_PATH, token);
    }

    /** Ends the token's own session. */
    @NonNull
    public PortalResult disconnectCurrent(@NonNull CandlestickEnvironment env, @NonNull AccessToken token) {
        return disconnect(env, DISCONNECT_PATH, token);
    }

    private PortalResult disconnect(CandlestickEnvironment env, String path, AccessToken token) {
        if (token.value == null) {
            return CompletableEmpty.INSTANCE;
        }
        HttpRequest.Builder builder = new HttpRequest.Builder("POST");
        builder.url = urls.getSessionApi(env) + path;
        builder.headers.put("Authorization", "Bearer " + token.value);
        // The token to end is given here; the authenticator must not swap or refresh it.
        builder.authenticated = false;
        return new CallAdapter<>(network.sendRequest(new HttpRequest(builder)));
    }
}
