package com.brivirex.sdk.internal.initialization;

import androidx.annotation.NonNull;

import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.impl.AppConnectManagerImpl;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.app.SdkAppContext;
import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.common.ExperimentsObserver;
import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.core.CrashReporter;
import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.repositories.SdkKeyValueInternalRepository;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;

/**
 * Runs the SDK's initialization: loads the experiments variants, looks up the session, sends the
 * SDK init event (which reports what the variants decide and the session's account id), marks the
 * SDK as initialized once, and then releases whoever waits on {@link #initialized} (the SDK
 * activity's portal load) and tells the host through {@link #initializedCallback}. A step that
 * fails is logged and the next one runs.
 */
public final class SdkInitializationManager {

    private static final String TAG = "SdkInitializationManager";

    @NonNull public final Logger logger;
    @NonNull public final AppConnectManagerImpl appConnectManager;
    @NonNull public final CrashReporter eventsManager;
    @NonNull public final SdkKeyValueInternalRepository keyValueInternalRepository;
    @NonNull public final UserIdRepositoryImpl userIdRepository;
    @NonNull public final ExperimentsObserver experimentsObserver;

    /** Completes when the first initialization has finished; the portal load waits on it. */
    @NonNull
    public final AuthCompletion initialized = AuthCompletion.create();

    /** Run on the main thread each time an initialization finishes; the SDK's setListener sets it. */
    @NonNull
    public volatile Runnable initializedCallback = () -> { };

    /** The container passes more than the steps use; only those used are kept. */
    public SdkInitializationManager(@NonNull SdkAppContext context,
                                    @NonNull Logger logger,
                                    @NonNull AppConnectManagerImpl appConnectManager,
                                    @NonNull CrashReporter eventsManager,
                                    @NonNull ExperimentsDependencies installationIdRepository,
                                    @NonNull AppStorage appStorage,
                                    @NonNull SdkKeyValueInternalRepository keyValueInternalRepository,
                                    @NonNull UserIdRepositoryImpl userIdRepository,
                                    @NonNull ExperimentsVariantsManager experimentsVariantsManager,
                                    @NonNull ExperimentsObserver experimentsObserver) {
        this.logger = logger;
        this.appConnectManager = appConnectManager;
        this.eventsManager = eventsManager;
        this.keyValueInternalRepository = keyValueInternalRepository;
        this.userIdRepository = userIdRepository;
        this.experimentsObserver = experimentsObserver;
    }

    /** Starts the initialization; it runs off the calling thread. */
    public void initialize(@NonNull CandlestickSdkImpl sdk) {
        final String userId = userIdRepository.getUserId();
        logger.i(TAG, "Initializing SDK in " + sdk.getEnvironment() + " for user '" + userId + "'...");

        tolerant(experimentsObserver.load(), "load experiments variants")
                .andThen(tolerant(PortalResult.wrap(observer -> appConnectManager
                        .initialize(userId)
                        .subscribe(observer)), "look up the session"))
                // after the lookup, so the event carries the account id of a session found
                .andThen(tolerant(PortalResult.wrap(observer -> eventsManager
                        .trackSdkInit(userId, appConnectManager.getState().getAccountId())
                        .subscribe(observer)), "track the SDK init event"))
                .andThen(PortalResult.fromAction(() -> keyValueInternalRepository.setHasInitializedOnce(true)))
                .observeOn(Schedulers.mainThread())
                .subscribe(this::onInitialized,
                        error -> logger.e(TAG, "SDK initialization failed.", error));
    }

    private void onInitialized() {
        logger.i(TAG, "SDK initialized.");
        initialized.complete();
        initializedCallback.run();
    }

    /** The source, with an error logged and turned into completion. */
    @NonNull
    private PortalResult tolerant(@NonNull PortalResult source, @NonNull String step) {
        return PortalResult.wrap(observer -> source.subscribe(new CallCallback() {
            @Override
            public void onSubscribe(ApiResult result) {
                observer.onSubscribe(result);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                logger.w(TAG, "Failed to " + step + ".", error);
                observer.onComplete();
            }
        }));
    }
}
