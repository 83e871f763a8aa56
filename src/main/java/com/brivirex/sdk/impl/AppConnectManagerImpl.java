/*
 * Publishes the SDK connection state through a shared state store and runs the two disconnect
 * flows. initialize fetches a session for a user id, and onAppConnected turns the returned token
 * state into a CONNECTED or DISCONNECTED state that is pushed to stateSubject. getState reads the
 * current value of that subject. The constructor subscribes to stateObservable on the main-thread
 * scheduler, so each emission calls the registered listener with this manager. When the state is
 * CONNECTED, a disconnect fetches the session, sends the remote disconnect with its access token,
 * then clears tokens and stored user data and publishes DISCONNECTED; in any other state it only
 * publishes DISCONNECTED.
 */
package com.brivirex.sdk.impl;

import android.text.TextUtils;

import com.brivirex.sdk.AppConnectListener;
import com.brivirex.sdk.AppConnectManager;
import com.brivirex.sdk.AppConnectStatus;
import com.brivirex.sdk.AppDisconnectListener;
import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.completable.SessionSubscriber;
import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.core.AccessTokenManagerImpl;
import com.brivirex.sdk.internal.model.AppConnectState;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.reactive.CompletionCallback;
import com.brivirex.sdk.internal.reactive.Flowable;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.session.SessionFactory;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.store.ExperimentsConfig;
import com.brivirex.sdk.internal.store.StateStore;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.internal.util.MainThread;
import com.brivirex.sdk.internal.util.TokenDecryptor;
import com.brivirex.sdk.internal.util.TokenParser;
import com.brivirex.sdk.network.NetworkServiceImpl;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConnectManagerImpl implements AppConnectManager {

    public final AccessTokenManager accessTokenManager;
    public final Logger logger;
    public final SessionFactory sessionFactory;
    public final StateStore stateStore;
    /**
     * Supplies the environment that each disconnect flow reads once, before the chain starts, and
     * passes to the remote call.
     */
    public final ExperimentsConfig environmentRepository;
    public final ConfigurationStore userDataStore;
    public final UserIdRepositoryImpl userIdRepository;
    /**
     * Null until setAppConnectListener is called; it is read on every state emission, so a
     * listener set later only sees states emitted after that.
     */
    public AppConnectListener listener = null;

    public AppConnectManagerImpl(NetworkServiceImpl networkService, SdkApiUrls urls, AccessTokenManagerImpl accessTokenManager,
                                 Logger logger, StateStore stateStore, EnvironmentProvider environmentRepository,
                                 ConfigurationStore userDataStore, UserIdRepositoryImpl userIdRepository) {
        this.accessTokenManager = accessTokenManager;
        this.logger = logger;
        // Built here from the network service and URLs, and used only for the remote
        // disconnect-all and disconnect-current calls.
        this.sessionFactory = new SessionFactory(networkService, urls);
        this.stateStore = stateStore;
        this.environmentRepository = environmentRepository;
        this.userDataStore = userDataStore;
        this.userIdRepository = userIdRepository;
        // Emissions are delivered through Schedulers.mainThread(), so listener callbacks run there
        // and not on the thread that emitted the state.
        stateStore.stateObservable.observeOn(Schedulers.mainThread()).subscribe(state -> {
            onStateChanged(state);
        });
    }

    @Override
    public void setAppConnectListener(AppConnectListener listener) {
        this.listener = listener;
    }

    /**
     * The emitted state is not passed on; the listener receives this manager and can read the
     * state back through getState.
     */
    private void onStateChanged(AppConnectState state) throws Exception {
        Optional.of(listener)
                .ifPresent(listener -> notifyStateUpdated(listener));
    }

    @Override
    public void disconnectAllSessions(AppDisconnectListener callback) {
        disconnectAllSessionsInternal(Optional.of(callback));
    }

    @Override
    public void disconnectCurrentSession(AppDisconnectListener callback) {
        disconnectCurrentSessionInternal(Optional.of(callback));
    }

    @Override
    public AppConnectState getState() {
        return stateStore.stateSubject.getValue();
    }

    private void notifyStateUpdated(AppConnectListener listener) {
        listener.onStateUpdated(this);
    }

    /**
     * Any status other than CONNECTED skips the network entirely and reports success. When
     * connected, the chain fetches the session, runs the disconnect-all request with its token,
     * and only then clears local data.
     */
    public final void disconnectAllSessionsInternal(Optional<AppDisconnectListener> listener) {
        CandlestickEnvironment env = environmentRepository.getEnvironment();
        if (getState().status == AppConnectStatus.CONNECTED) {
            String userId = userIdRepository.getUserId();
            PortalResult disconnectChain = accessTokenManager.fetchSession(userId, false)
                    .flatMapCompletable(s -> disconnectAllStep(env, s))
                    .andThen(observer -> resetSessionDataAndDisconnect(listener, observer));
            // Success is reported from inside the reset step, so onComplete has nothing left to
            // do; only onError needs handling.
            new SessionSubscriber(disconnectChain, Schedulers.mainThread()).subscribe(new CallCallback() {
                @Override
                public void onSubscribe(ApiResult result) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable t) {
                    logger.e("AppConnectManager", "Failed to disconnect from all sessions", t);
                    // A failure anywhere in the chain is logged and reported to the callback, if
                    // one was given, as false.
                    listener.ifPresent(l -> l.onAppDisconnected(false));
                }
            });
        } else {
            notifyDisconnected(listener);
        }
    }

    /**
     * Same flow as disconnectAllSessionsInternal, but the remote step ends only the current
     * session.
     */
    public final void disconnectCurrentSessionInternal(Optional<AppDisconnectListener> listener) {
        CandlestickEnvironment env = environmentRepository.getEnvironment();
        if (getState().status == AppConnectStatus.CONNECTED) {
            String userId = userIdRepository.getUserId();
            PortalResult disconnectChain = accessTokenManager.fetchSession(userId, false)
                    .flatMapCompletable(s -> disconnectCurrentStep(env, s))
                    .andThen(observer -> clearSessionDataAndDisconnect(listener, observer));
            new SessionSubscriber(disconnectChain, Schedulers.mainThread()).subscribe(new CallCallback() {
                @Override
                public void onSubscribe(ApiResult result) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable t) {
                    logger.e("AppConnectManager", "Failed to disconnect from all sessions", t);
                    listener.ifPresent(l -> l.onAppDisconnected(false));
                }
            });
        } else {
            notifyDisconnected(listener);
        }

    }

    /**
     * Takes the access token from the fetched token state and returns the completion for the
     * disconnect-all request in the given environment.
     */
    private CompletionCallback disconnectAllStep(CandlestickEnvironment env, TokenState state) throws Exception {
        AccessToken token = state.getAccessToken();
        return sessionFactory.disconnectAll(env, token);
    }

    /**
     * Same as disconnectAllStep, but builds the request that ends only the current session.
     */
    private CompletionCallback disconnectCurrentStep(CandlestickEnvironment env, TokenState state) throws Exception {
        AccessToken token = state.getAccessToken();
        return sessionFactory.disconnectCurrent(env, token);
    }

    /**
     * Clears the token manager, then the user data store, then swaps its json for an empty object
     * while holding store.lock, and calls persist after the swap, before publishing DISCONNECTED.
     */
    private void resetSessionDataAndDisconnect(Optional<AppDisconnectListener> listener,
                                               CallCallback callback) {
        accessTokenManager.clear();
        ConfigurationStore store = userDataStore;
        store.clear();
        synchronized (store.lock) {
            store.json = new JSONObject();
        }
        store.persist();
        notifyDisconnected(listener);
    }

    private void clearSessionDataAndDisconnect(Optional<AppDisconnectListener> listener,
                                               CallCallback callback) {
        accessTokenManager.clear();
        ConfigurationStore store = userDataStore;
        store.clear();
        synchronized (store.lock) {
            store.json = new JSONObject();
        }
        store.persist();
        notifyDisconnected(listener);
    }

    /**
     * Emits a state whose only set field is status DISCONNECTED, synchronously on the caller's
     * thread. The callback is posted to MainThread.handler, so onAppDisconnected(true) runs later,
     * after the state has been emitted.
     */
    public final void notifyDisconnected(Optional<AppDisconnectListener> listener) {
        logger.i("AppConnectManager", "Disconnect is successful.");
        AppConnectState.SdkStateBuilder stateBuilder = new AppConnectState.SdkStateBuilder();
        stateBuilder.status = AppConnectStatus.DISCONNECTED;
        AppConnectState state = new AppConnectState(stateBuilder);
        stateStore.stateSubject.onNext(state);
        MainThread.handler.post(() -> listener.ifPresent(l -> {
            l.onAppDisconnected(true);
        }));
    }

    /**
     * The same observable the constructor subscribes to.
     */
    public Flowable<AppConnectState> getStateObservable() {
        return stateStore.stateObservable;
    }

    /**
     * Fetches the session for the given user id, and onAppConnected turns the result into a
     * published state. The adapter wraps the pending call.
     */
    public PortalResult initialize(String userId) {
        Call<TokenState> call = accessTokenManager.fetchSession(userId, false)
                .doOnSuccess(this::onAppConnected);
        return new CallAdapter<TokenState>(call);
    }

    /**
     * A valid access token yields CONNECTED with the access token, subject and endpoint taken from token
     * claims. Otherwise it yields DISCONNECTED with no fields. Each call emits exactly one state
     * unless claim parsing throws.
     */
    public void onAppConnected(TokenState state) {
        if (state.getAccessToken().isValid()) {
            logger.i("AppConnectManager", "Connected.");
            AppConnectState appState;
            AppConnectState.SdkStateBuilder stateBuilder = new AppConnectState.SdkStateBuilder();
            try {
                AccessToken at = state.getAccessToken();
                // Claims of the access token; the subject comes from here.
                JSONObject atClaims = TokenParser.toJson(at);
                AccessToken rt = state.refreshToken;
                // A missing refresh token is replaced with a new AccessToken instead of passing
                // null to the parser.
                JSONObject rtClaims = TokenParser.toJson(rt == null ? new AccessToken() : rt);

                stateBuilder.accessToken = at.value;
                // getString throws JSONException when "sub" is absent; the catch below rethrows it
                // as RuntimeException, so no state is emitted.
                stateBuilder.subject = atClaims.getString("sub");
                // The endpoint claim is stored encrypted; a value that cannot be decrypted is dropped.
                String encryptedEndpoint = rtClaims.optString("ep");
                String endpoint;
                // optString yields an empty string for a missing claim, so a missing or empty "ep"
                // leaves the endpoint null without calling decrypt.
                if (!TextUtils.isEmpty(encryptedEndpoint)) {
                    try {
                        endpoint = TokenDecryptor.decrypt(encryptedEndpoint);
                    } catch (Throwable e) {
                        endpoint = null;
                    }
                } else {
                    endpoint = null;
                }
                stateBuilder.endpoint = endpoint;
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse access token", e);
            }
            // Status is set only after every claim has been read, so CONNECTED is never emitted
            // with partly parsed fields.
            stateBuilder.status = AppConnectStatus.CONNECTED;
            appState = new AppConnectState(stateBuilder);
            stateStore.stateSubject.onNext(appState);
        } else {
            // An invalid access token gives DISCONNECTED with default fields, and the refresh
            // token is not inspected.
            logger.i("AppConnectManager", "Disconnected.");
            AppConnectState.SdkStateBuilder stateBuilder = new AppConnectState.SdkStateBuilder();
            stateBuilder.status = AppConnectStatus.DISCONNECTED;
            AppConnectState appState = new AppConnectState(stateBuilder);
            stateStore.stateSubject.onNext(appState);
        }

    }

    @Override
    public void disconnectAllSessions() {
        // The raw EMPTY stands in for an empty Optional of any type, so no callback is invoked.
        disconnectAllSessionsInternal(Optional.EMPTY);
    }

    @Override
    public void disconnectCurrentSession() {
        // Like the no-argument disconnectAllSessions, this passes no callback, so only the state
        // change is observable.
        disconnectCurrentSessionInternal(Optional.EMPTY);
    }
}
