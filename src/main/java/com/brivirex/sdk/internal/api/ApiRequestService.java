package com.brivirex.sdk.internal.api;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.http.HttpRequest;
import com.brivirex.sdk.internal.token.TokenState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session API's token calls.
 */
public final class ApiRequestService {
    public static final String REFRESH_PATH = "/v1/sessions/refresh";

    public final BaseNetworkService network;
    public final ApiConfig urls;

    public ApiRequestService(@NonNull BaseNetworkService network, @NonNull ApiConfig urls) {
        this.network = network;
        this.urls = urls;
    }

    /**
     * Trades the refresh token for new tokens of that environment's session. A session the API no
     * longer knows fails with {@link BaseNetworkService.HttpStatusException} status 401.
     */
    @NonNull
    public Call<TokenState> refreshTokens(@NonNull CandlestickEnvironment env, @NonNull AccessToken refreshToken) {
        HttpRequest.Builder builder = new HttpRequest.Builder("POST");
        builder.url = urls.getSessionApi(env) + REFRESH_PATH;
        builder.priorityRequest = true;
        // The refresh token is the credential: no bearer token and no refresh-on-401 for this call.
        builder.authenticated = false;
        try {
            builder.body = new JSONObject().put("refreshToken", refreshToken.value).toString();
        } catch (JSONException e) {
            return Call.error(e);
        }
        return network.sendRequest(new HttpRequest(builder))
                .flatMap(network::parseStandardJsonResponse)
                .map(ApiRequestService::toTokenState);
    }

    private static TokenState toTokenState(JSONObject json) throws JSONException {
        String accessToken = json.getString("accessToken");
        String refreshToken = json.isNull("refreshToken") ? null : json.getString("refreshToken");
        return new TokenState(new AccessToken(accessToken), new AccessToken(refreshToken));
    }
}
