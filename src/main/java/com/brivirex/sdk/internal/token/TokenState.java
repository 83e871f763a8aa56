package com.brivirex.sdk.internal.token;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.auth.AccessToken;

/**
 * The stored tokens of a session: the access token (empty when there is none) and the refresh
 * token (null when there is none).
 */
public final class TokenState {
    @NonNull
    private final AccessToken accessToken;
    @Nullable
    public final AccessToken refreshToken;

    public TokenState(@Nullable AccessToken accessToken, @Nullable AccessToken refreshToken) {
        this.accessToken = accessToken != null ? accessToken : new AccessToken();
        this.refreshToken = refreshToken != null && refreshToken.value != null ? refreshToken : null;
    }

    @NonNull
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
