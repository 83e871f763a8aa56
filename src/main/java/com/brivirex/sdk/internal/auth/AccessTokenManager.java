package com.brivirex.sdk.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.token.TokenState;

/**
 * The session tokens of the current environment.
 */
public interface AccessTokenManager {

    /**
     * The stored tokens. An expired access token (or any, when {@code force}) is first refreshed
     * through the API when a refresh token is stored. Without tokens the access token is empty.
     */
    @NonNull
    Call<TokenState> fetchSession(@Nullable String userId, boolean force);

    /** Stores tokens the portal obtained, for the current environment, and tells the listeners. */
    @NonNull
    TokenState persistTokens(@Nullable String accessToken, @Nullable String refreshToken);

    /** Forgets the tokens of the current environment and the portal's flow secrets. */
    void clear();

    void addListener(@NonNull AccessTokenListener listener);

    void removeListener(@NonNull AccessTokenListener listener);
}
