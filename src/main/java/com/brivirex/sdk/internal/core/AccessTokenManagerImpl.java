package com.brivirex.sdk.internal.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.api.ApiRequestService;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.auth.AccessTokenListener;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.common.FlowSecretsRepository;
import com.brivirex.sdk.internal.data.PortalIdentityRepository;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the session tokens of the current environment: reads them from the portal identity
 * repository, refreshes an expired access token through the session API and tells the listeners
 * about each new access token.
 */
public final class AccessTokenManagerImpl implements AccessTokenManager {
    private static final String TAG = "AccessTokenManager";

    public final Logger logger;
    public final ApiRequestService apiRequestService;
    public final PortalIdentityRepository portalIdentityRepository;
    public final FlowSecretsRepository flowSecretsRepository;
    public final CopyOnWriteArrayList<AccessTokenListener> listeners = new CopyOnWriteArrayList<>();

    public AccessTokenManagerImpl(@NonNull Logger logger,
                                  @NonNull ApiRequestService apiRequestService,
                                  @NonNull PortalIdentityRepository portalIdentityRepository,
                                  @NonNull FlowSecretsRepository flowSecretsRepository) {
        this.logger = logger;
        this.apiRequestService = apiRequestService;
        this.portalIdentityRepository = portalIdentityRepository;
        this.flowSecretsRepository = flowSecretsRepository;
    }

    /**
     * The environment and tokens are read on subscribe. A refresh runs when a refresh token is
     * stored and the access token is expired or missing, or {@code force} is set. When the API
     * says the session has ended (401), the tokens are dropped and an empty state is emitted;
     * other refresh failures fail the call and keep the tokens.
     */
    @NonNull
    @Override
    public Call<TokenState> fetchSession(@Nullable String userId, boolean force) {
        return Call.create(observer -> {
            CandlestickEnvironment env = portalIdentityRepository.getEnvironment();
            TokenState stored = portalIdentityRepository.getTokens(env);
            AccessToken refreshToken = stored.refreshToken;
            if (refreshToken == null || (!force && stored.getAccessToken().isValid())) {
                observer.onSuccess(stored);
                return;
            }
            logger.d(TAG, String.format("Refreshing the access token of user '%s' (%s).", userId, env));
            apiRequestService.refreshTokens(env, refreshToken).subscribe(
                    fresh -> observer.onSuccess(onRefreshed(env, refreshToken, fresh)),
                    error -> {
                        TokenState state = onRefreshFailed(env, refreshToken, error);
                        if (state != null) {
                            observer.onSuccess(state);
                        } else {
                            observer.onError(error);
                        }
                    });
        });
    }

    @NonNull
    @Override
    public TokenState persistTokens(@Nullable String accessToken, @Nullable String refreshToken) {
        TokenState state;
        synchronized (this) {
            CandlestickEnvironment env = portalIdentityRepository.getEnvironment();
            portalIdentityRepository.saveTokens(env, accessToken, refreshToken);
            state = portalIdentityRepository.getTokens(env);
        }
        notifyListeners(state.getAccessToken());
        return state;
    }

    @Override
    public void clear() {
        synchronized (this) {
            portalIdentityRepository.clear(portalIdentityRepository.getEnvironment());
        }
        flowSecretsRepository.clear();
    }

    @Override
    public void addListener(@NonNull AccessTokenListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(@NonNull AccessTokenListener listener) {
        listeners.remove(listener);
    }

    private TokenState onRefreshed(CandlestickEnvironment env, AccessToken usedRefreshToken, TokenState fresh) {
        AccessToken newRefreshToken = fresh.refreshToken != null ? fresh.refreshToken : usedRefreshToken;
        TokenState state;
        synchronized (this) {
            portalIdentityRepository.saveTokens(env, fresh.getAccessToken().value, newRefreshToken.value);
            state = new TokenState(fresh.getAccessToken(), newRefreshToken);
        }
        logger.d(TAG, "Access token refreshed.");
        notifyListeners(state.getAccessToken());
        return state;
    }

    /** The state to emit after a failed refresh, or null to emit the error. */
    @Nullable
    private synchronized TokenState onRefreshFailed(CandlestickEnvironment env, AccessToken usedRefreshToken, Throwable error) {
        TokenState current = portalIdentityRepository.getTokens(env);
        if (current.refreshToken != null && !usedRefreshToken.value.equals(current.refreshToken.value)) {
            // The tokens were replaced meanwhile (another refresh or a new login): use those.
            return current;
        }
        if (error instanceof BaseNetworkService.HttpStatusException
                && ((BaseNetworkService.HttpStatusException) error).status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logger.i(TAG, "The session has ended; its tokens are dropped.");
            portalIdentityRepository.clear(env);
            return new TokenState(null, null);
        }
        logger.e(TAG, "Failed to refresh the access token.", error);
        return null;
    }

    private void notifyListeners(AccessToken accessToken) {
        for (AccessTokenListener listener : listeners) {
            try {
                listener.onAccessTokenUpdated(accessToken);
            } catch (RuntimeException e) {
                logger.e(TAG, "Access token listener failed.", e);
            }
        }
    }
}
