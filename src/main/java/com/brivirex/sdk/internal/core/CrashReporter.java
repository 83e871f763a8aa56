package com.brivirex.sdk.internal.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.common.AppSetIdWrapper;
import com.brivirex.sdk.internal.common.GaidRepository;
import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.experiments.ExperimentsRemoteStorage;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.tracking.AdjustEvent;
import com.brivirex.sdk.internal.tracking.SdkInitParams;
import com.brivirex.sdk.network.services.EventsService;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's events manager: the SDK init event, and the flow start and UI close events sent as
 * Adjust events. Every event carries the init id the init event got back, once it is known.
 */
public final class CrashReporter {

    private static final String TAG = "EventsManager";

    /** Adjust ids of the events sent. */
    public static final String ADJUST_ID_FLOW_START = "flow_start";
    public static final String ADJUST_ID_UI_CLOSE = "ui_close";

    @NonNull public final EnvironmentProvider environmentRepository;
    @NonNull public final Logger logger;
    @NonNull public final EventsService eventsService;
    @NonNull public final ExperimentsDependencies installationIdRepository;
    @NonNull public final ExperimentsRemoteStorage experimentsRemoteStorage;
    @NonNull public final SdkBuildInfo sdkBuildInfo;
    @NonNull public final GaidRepository gaidRepository;
    @NonNull public final UserIdRepositoryImpl userIdRepository;
    @NonNull public final AppSetIdWrapper appSetIdWrapper;
    @NonNull public final AppStorage appStorage;

    /** Id of this SDK start as the init event's answer gives it; null until then. */
    @Nullable
    public volatile String initId;

    public CrashReporter(@NonNull EnvironmentProvider environmentRepository,
                         @NonNull Logger logger,
                         @NonNull EventsService eventsService,
                         @NonNull ExperimentsDependencies installationIdRepository,
                         @NonNull ExperimentsRemoteStorage experimentsRemoteStorage,
                         @NonNull SdkBuildInfo sdkBuildInfo,
                         @NonNull GaidRepository gaidRepository,
                         @NonNull UserIdRepositoryImpl userIdRepository,
                         @NonNull AppSetIdWrapper appSetIdWrapper,
                         @NonNull AppStorage appStorage) {
        this.environmentRepository = environmentRepository;
        this.logger = logger;
        this.eventsService = eventsService;
        this.installationIdRepository = installationIdRepository;
        this.experimentsRemoteStorage = experimentsRemoteStorage;
        this.sdkBuildInfo = sdkBuildInfo;
        this.gaidRepository = gaidRepository;
        this.userIdRepository = userIdRepository;
        this.appSetIdWrapper = appSetIdWrapper;
        this.appStorage = appStorage;
    }

    /**
     * Sends the SDK init event. The parameters are gathered on an io thread (the installation,
     * advertising and app set ids may block); the answer's init id is kept for later events.
     */
    @NonNull
    public PortalResult trackSdkInit(@NonNull String userId, @Nullable String userAccountId) {
        final Call<Map<String, String>> call = Call
                .fromCallable(() -> buildSdkInitParams(userId, userAccountId))
                .subscribeOn(Schedulers.io())
                .flatMap(eventsService::trackSdkInit)
                .doOnSuccess(response -> {
                    final String id = response.get("initId");
                    if (id != null) {
                        initId = id;
                    }
                    logger.d(TAG, "SDK init event tracked (init id " + initId + ").");
                });
        return new CallAdapter<>(call);
    }

    @NonNull
    private SdkInitParams buildSdkInitParams(@NonNull String userId, @Nullable String userAccountId) {
        final Optional<ExperimentsVariants> variants = experimentsRemoteStorage.get();

        final SdkInitParams params = new SdkInitParams();
        params.packageName = appStorage.appId;
        params.deviceId = installationIdRepository.installationIdCall.blockingGet();
        params.inGameUserId = userId;
        params.sdkVersion = sdkBuildInfo.versionName;
        // Tracking counts as enabled unless the user limited ad tracking.
        params.advertisingInfo = new SdkInitParams.AdvertisingInfo(gaidRepository.getAdvertisingId().value,
                !gaidRepository.isLimitAdTrackingEnabled());
        params.environment = environmentRepository.getEnvironment().name();
        params.userAccountId = userAccountId;
        params.appSetIdInfo = new SdkInitParams.AppSetIdInfo(appSetIdWrapper.getAppSetId().value);
        params.cfAvailable = variants.isPresent() && variants.get().isConsentFlowAvailable();
        params.abEvent = abEvent(variants);
        return params;
    }

    /**
     * Tracks that a consent, subsequent or sign-up flow starts, with the variants it runs under.
     */
    public void trackFlowStart(@NonNull String userId,
                               @Nullable String earningsTriggerName,
                               @NonNull Optional<?> variantsOptional) {
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("earningsTriggerName", earningsTriggerName);
        params.put("abEvent", abEvent(variantsOptional));
        send(newAdjustEvent(ADJUST_ID_FLOW_START, userId, params));
    }

    /**
     * Records that the user closed a flow's UI: the page shown, the trigger and how it was
     * closed.
     */
    public void recordUiClose(@Nullable String page,
                              @Nullable String earningsTriggerName,
                              @Nullable String method) {
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("page", page);
        params.put("earningsTriggerName", earningsTriggerName);
        params.put("closeMethod", method);
        send(newAdjustEvent(ADJUST_ID_UI_CLOSE, userIdRepository.getUserId(), params));
    }

    @NonNull
    private AdjustEvent newAdjustEvent(@NonNull String adjustId,
                                       @Nullable String userId,
                                       @NonNull Map<String, String> callbackParams) {
        final AdjustEvent event = new AdjustEvent(adjustId);
        // Null values are left out of the callback params.
        for (Map.Entry<String, String> param : callbackParams.entrySet()) {
            if (param.getValue() != null) {
                event.callbackParams.put(param.getKey(), param.getValue());
            }
        }
        event.inGameUserId = userId;
        event.packageName = appStorage.appId;
        event.initId = initId;
        event.environment = BuildConfig.DEBUG ? "sandbox" : "production";
        event.apiEnvironment = environmentRepository.getEnvironment().name();
        return event;
    }

    private void send(@NonNull AdjustEvent event) {
        logger.d(TAG, "Tracking event '" + event.adjustId + "'.");
        eventsService.trackAdjustEvent(event);
    }

    /** The experiments the variants assign, as one JSON text; null without any. */
    @Nullable
    private static String abEvent(@NonNull Optional<?> variants) {
        if (!(variants.value instanceof ExperimentsVariants)) {
            return null;
        }
        final JSONObject experiments = ((ExperimentsVariants) variants.value).getExperiments();
        return experiments.length() == 0 ? null : experiments.toString();
    }
}
