/*
 * Keeps an access token and a refresh token in secure preferences, one pair per environment, under
 * keys made of KEY_PREFIX, the environment's enum name and a suffix. getTokens reads both keys and
 * wraps each string in an AccessToken inside one TokenState, saveTokens writes both keys and logs,
 * and clear goes through saveTokens with nulls. getTokens and saveTokens are synchronized on the
 * instance, so within one repository a read never runs between the two writes of a save.
 */
package com.brivirex.sdk.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.preferences.SecurePreferencesStorage;
import com.brivirex.sdk.internal.store.ExperimentsConfig;
import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.utils.Logger;

/**
 * The session tokens, kept per environment in secure storage under
 * {@code com.brivirex.app.tokens.<ENVIRONMENT>.access-token} and {@code ...refresh-token}.
 */
public final class PortalIdentityRepository {
    public static final String KEY_PREFIX = "com.brivirex.app.tokens.";

    public final Logger logger;
    public final SecurePreferencesStorage secureStorage;
    public final ExperimentsConfig environment;

    public PortalIdentityRepository(@NonNull Logger logger, @NonNull SecurePreferencesStorage secureStorage,
                                    @NonNull ExperimentsConfig environment) {
        this.logger = logger;
        this.secureStorage = secureStorage;
        this.environment = environment;
    }

    @NonNull
    public CandlestickEnvironment getEnvironment() {
        // Gives the environment the config reports now, which callers can pass to getTokens,
        // saveTokens or clear.
        return environment.getEnvironment();
    }

    @NonNull
    public synchronized TokenState getTokens(@NonNull CandlestickEnvironment env) {
        return new TokenState(
                new AccessToken(secureStorage.getString(accessTokenKey(env))),
                new AccessToken(secureStorage.getString(refreshTokenKey(env))));
    }

    /** Stores both tokens; a null one removes what was stored. */
    public synchronized void saveTokens(@NonNull CandlestickEnvironment env, @Nullable String accessToken,
                                        @Nullable String refreshToken) {
        secureStorage.putString(accessTokenKey(env), accessToken);
        secureStorage.putString(refreshTokenKey(env), refreshToken);
        logger.d("PortalIdentityRepository", "Stored tokens for " + env + ".");
    }

    /**
     * Not synchronized itself: it takes the instance lock through saveTokens, so clearing is
     * ordered with other reads and saves.
     */
    public void clear(@NonNull CandlestickEnvironment env) {
        saveTokens(env, null, null);
    }

    private static String accessTokenKey(CandlestickEnvironment env) {
        // For a constant named STAGE, this gives "com.brivirex.app.tokens.STAGE.access-token", so
        // each environment's tokens sit under their own keys.
        return KEY_PREFIX + env.name() + ".access-token";
    }

    private static String refreshTokenKey(CandlestickEnvironment env) {
        return KEY_PREFIX + env.name() + ".refresh-token";
    }
}
