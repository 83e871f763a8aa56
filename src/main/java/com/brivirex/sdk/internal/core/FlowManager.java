package com.brivirex.sdk.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.activities.CandlestickSdkActivity;
import com.brivirex.sdk.consent.ConsentFlowAvailability;
import com.brivirex.sdk.consent.ConsentFlowManager;
import com.brivirex.sdk.consent.ConsentFlowManagerListener;
import com.brivirex.sdk.consent.UserConsentStatus;
import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.impl.AppConnectManagerImpl;
import com.brivirex.sdk.internal.app.SdkAppContext;
import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.internal.common.DeeplinkParamsProvider;
import com.brivirex.sdk.internal.common.DeviceInfoRepository;
import com.brivirex.sdk.internal.common.ExperimentsObserver;
import com.brivirex.sdk.internal.common.FlowSecretsRepository;
import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.internal.initialization.SdkInitializationManager;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.util.MainThread;
import com.brivirex.sdk.portal.PortalIntent;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateLauncher;
import com.brivirex.sdk.utils.Logger;
import com.brivirex.sdk.utils.PortalPath;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the portal flows. The consent flow is presented by the SDK itself in the activity given to
 * initialize, once initialization has finished, when the variants make it available and the user
 * has not consented yet; when that portal closes, it records ACCEPTED and calls {@link #finish()},
 * which tells the listener. The sign-up flow and deeplink routes are presented on request.
 */
public final class FlowManager implements ConsentFlowManager {

    private static final String TAG = "FlowManager";

    /** ConfigurationStore key of the user's consent status (a {@link UserConsentStatus} name). */
    public static final String USER_CONSENT_STATUS_KEY = "candlestick.sdk.user-consent-status";

    /** Trigger name the consent flow is presented with. */
    public static final String CONSENT_FLOW_TRIGGER_NAME = "initialize";

    @NonNull public final Logger logger;
    @NonNull public final SdkInitializationManager sdkInitializationManager;
    @NonNull public final ConfigurationStore jsonStorage;
    @NonNull public final ExperimentsObserver experimentsObserver;

    /** Completed by the consent portal when it closes; a new one is made for each consent flow. */
    @NonNull
    public volatile AuthCompletion completionSignal = AuthCompletion.create();

    /** The host activity given to initialize, held weakly. */
    @NonNull
    public volatile WeakReference<Activity> activity = new WeakReference<>(null);

    @Nullable
    public volatile ConsentFlowManagerListener listener;

    /** Set once the consent flow was presented, so it is presented at most once until a reset. */
    public final AtomicBoolean consentFlowPresented = new AtomicBoolean(false);

    /** The container passes every collaborator of the flows; only those read here are kept. */
    public FlowManager(@NonNull SdkAppContext context,
                       @NonNull Logger logger,
                       @NonNull SdkInitializationManager sdkInitializationManager,
                       @NonNull ExperimentsVariantsManager experimentsVariantsManager,
                       @NonNull DeeplinkParamsProvider deeplinkParamsProvider,
                       @NonNull PortalOtaUpdateLauncher portalOtaUpdateLauncher,
                       @NonNull ConfigurationStore jsonStorage,
                       @NonNull AppConnectManagerImpl appConnectManager,
                       @NonNull CrashReporter eventsManager,
                       @NonNull FlowSecretsRepository flowSecretsRepository,
                       @NonNull ExperimentsObserver experimentsObserver,
                       @NonNull DeviceInfoRepository deviceInfoRepository) {
        this.logger = logger;
        this.sdkInitializationManager = sdkInitializationManager;
        this.jsonStorage = jsonStorage;
        this.experimentsObserver = experimentsObserver;
    }

    /**
     * Keeps the host activity and, once the SDK initialization has finished, presents the consent
     * flow in it when that is due.
     */
    public void setActivity(@NonNull WeakReference<Activity> activity) {
        this.activity = activity;
        sdkInitializationManager.initialized
                .observeOn(Schedulers.mainThread())
                .subscribe(this::presentConsentFlowIfRequired,
                        error -> logger.e(TAG, "Initialization failed; no consent flow.", error));
    }

    @NonNull
    @Override
    public ConsentFlowAvailability getConsentFlowAvailability() {
        return experimentsObserver.getConsentFlowAvailability();
    }

    @NonNull
    @Override
    public UserConsentStatus getUserConsentStatus() {
        final String stored = jsonStorage.get(USER_CONSENT_STATUS_KEY);
        if (stored != null) {
            for (UserConsentStatus status : UserConsentStatus.values()) {
                if (status.name().equals(stored)) {
                    return status;
                }
            }
        }
        return UserConsentStatus.UNKNOWN;
    }

    @Override
    public void setListener(@Nullable ConsentFlowManagerListener listener) {
        this.listener = listener;
    }

    /** Returns the consent to UNKNOWN, so the consent flow is due again. */
    @Override
    public void resetUserConsent() {
        jsonStorage.put(USER_CONSENT_STATUS_KEY, UserConsentStatus.UNKNOWN.name());
        consentFlowPresented.set(false);
        logger.i(TAG, "User consent reset.");
    }

    @Override
    public void presentSignUpFlow(@NonNull Activity activity, @Nullable String signUpSource) {
        logger.i(TAG, "Presenting the sign-up flow (source '" + signUpSource + "').");
        activity.startActivity(showPortalIntent(activity,
                PortalIntent.PortalType.SIGN_UP_FLOW, PortalPath.SIGN_UP_FLOW_PATH, signUpSource));
    }

    /** Opens the portal route of an SDK deeplink. */
    public void showRoute(@NonNull Activity activity, @NonNull String path, @Nullable String query) {
        logger.i(TAG, "Presenting route '" + path + "'.");
        final Intent intent = new Intent(activity, CandlestickSdkActivity.class)
                .putExtra(CandlestickSdkActivity.EXTRA_COMMAND, CandlestickSdkActivity.COMMAND_SHOW_ROUTE)
                .putExtra(CandlestickSdkActivity.EXTRA_PATH, path)
                .putExtra(CandlestickSdkActivity.EXTRA_QUERY, query);
        activity.startActivity(intent);
    }

    /**
     * Called when a consent portal has closed (its status is already stored as ACCEPTED): tells
     * the listener on the main thread.
     */
    public void finish() {
        logger.i(TAG, "Consent flow finished with status " + getUserConsentStatus() + ".");
        final Runnable notify = () -> {
            final ConsentFlowManagerListener current = listener;
            if (current != null) {
                current.onConsentFlowFinished();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            MainThread.handler.post(notify);
        }
    }

    /**
     * Presents the consent flow in the host activity when the variants make it available, the
     * user's consent is UNKNOWN and it was not presented yet.
     */
    private void presentConsentFlowIfRequired() {
        final Activity host = activity.get();
        if (host == null || host.isFinishing()) {
            return;
        }
        final ConsentFlowAvailability availability = getConsentFlowAvailability();
        final UserConsentStatus status = getUserConsentStatus();
        if (availability != ConsentFlowAvailability.AVAILABLE || status != UserConsentStatus.UNKNOWN) {
            logger.d(TAG, "No consent flow (availability " + availability + ", consent " + status + ").");
            return;
        }
        if (!consentFlowPresented.compareAndSet(false, true)) {
            return;
        }
        completionSignal = AuthCompletion.create();
        logger.i(TAG, "Presenting the consent flow.");
        host.startActivity(showPortalIntent(host, PortalIntent.PortalType.CONSENT_FLOW,
                PortalPath.EARNINGS_WELCOME_PAGE_PATH, CONSENT_FLOW_TRIGGER_NAME));
    }

    @NonNull
    private static Intent showPortalIntent(@NonNull Activity activity,
                                           @NonNull PortalIntent.PortalType portalType,
                                           @NonNull String path,
                                           @Nullable String triggerName) {
        return new Intent(activity, CandlestickSdkActivity.class)
                .putExtra(CandlestickSdkActivity.EXTRA_COMMAND, CandlestickSdkActivity.COMMAND_SHOW_PORTAL)
                .putExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE, portalType)
                .putExtra(CandlestickSdkActivity.EXTRA_PATH, path)
                .putExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME, triggerName);
    }
}
