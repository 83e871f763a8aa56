package com.brivirex.sdk.internal.auth;

import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;

/**
 * Gives API requests the current user's bearer token, and refreshes it when the API answers 401.
 * Runs on the network threads: it waits for the token manager.
 */
public final class AuthenticatorImpl {
    public final UserIdRepositoryImpl userIdRepository;
    public final AccessTokenManager accessTokenManager;

    public AuthenticatorImpl(UserIdRepositoryImpl userIdRepository, AccessTokenManager accessTokenManager) {
        this.userIdRepository = userIdRepository;
        this.accessTokenManager = accessTokenManager;
    }

    /** "Bearer &lt;access token&gt;", or null when the user has no valid token. */
    @Nullable
    public String authorization() {
        return bearer(false);
    }

    /** Forces a token refresh; the new header, or null when the refresh failed or gave no token. */
    @Nullable
    public String refresh() {
        return bearer(true);
    }

    @Nullable
    private String bearer(boolean force) {
        TokenState state;
        try {
            state = accessTokenManager.fetchSession(userIdRepository.getUserId(), force).blockingGet();
        } catch (RuntimeException e) {
            return null;
        }
        AccessToken token = state != null ? state.getAccessToken() : null;
        if (token == null || !token.isValid()) {
            return null;
        }
        return "Bearer " + token.value;
    }
}
