/*
 * Backs the portal fragment by keeping the portal's URI and loading state as LiveData and turning
 * close-button clicks, load events, load failures and access token updates into Event objects on
 * an event bus for the view. When no other action applies, it asks the dismiss manager to end the
 * portal. The constructor registers observers on the load tracker's events and on its own loading
 * LiveData, and registers itself as an access token listener. onCleared undoes each of these,
 * cancels pending reloads and, for consent flow portals, stores the consent as accepted. Instances
 * are built through Factory from an Arguments and a Dependencies object.
 */
package com.brivirex.sdk.portal;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brivirex.sdk.consent.UserConsentStatus;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.internal.auth.AccessTokenListener;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.common.ViewModelEventBus;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.events.EventBus;
import com.brivirex.sdk.internal.core.CrashReporter;
import com.brivirex.sdk.internal.core.FlowManager;
import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateLauncher;
import com.brivirex.sdk.portal.otaupdate.PortalVariant;
import com.brivirex.sdk.portal.otaupdate.PortalVariantRepository;
import com.brivirex.sdk.utils.Logger;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PortalFragmentViewModel extends ViewModel implements AccessTokenListener {

    /**
     * Delay before a failed, not yet loaded portal is reloaded: onPortalLoadFailed posts
     * dispatchReloadWebView this many milliseconds later, that is five seconds.
     */
    private static final long REFRESH_VIEW_DELAY_MS = 5000L;

    // Dependencies
    public final Arguments arguments;
    public final PortalDismissManager dismissManager;
    public final Logger logger;
    public final AccessTokenManager accessTokenManager;
    /**
     * closeButtonStateLiveData is read from this instance once, in the constructor, so assigning
     * another manager later does not change which LiveData the view observes.
     */
    public PortalCloseButtonManager portalCloseButtonManager;
    /**
     * Used only by trackUiClose to record how and where the UI was closed.
     */
    public final CrashReporter eventsManager;
    public final PortalLoadTracker portalLoadTracker;
    public final PortalOtaUpdateLauncher portalOtaUpdateLauncher;
    public final PortalVariantRepository portalVariantRepository;
    public final ExperimentsVariantsManager experimentsVariantsManager;
    public final FlowManager consentFlowManager;
    public final ConfigurationStore keyValuePublicRepository;

    // Properties
    public AtomicBoolean otaUpdateChecked = new AtomicBoolean(false);
    /**
     * internalEventBus and eventBus are the same object: the class dispatches through the EventBus
     * type, and the view consumes through the ViewModelEventBus type.
     */
    public final EventBus<Event> internalEventBus = new EventBus<>();
    public final ViewModelEventBus<Event> eventBus = internalEventBus;
    public final MutableLiveData<Uri> mutablePortalUri;
    /**
     * Starts as true, so the view shows loading until onPortalLoaded, or a failure after the
     * tracker has loaded, posts false.
     */
    public final MutableLiveData<Boolean> mutableLoading;
    public final LiveData<PortalCloseButtonManager.CloseButtonState> closeButtonStateLiveData;

    /**
     * Exposes an instance of {@link LiveData} that emits {@link Uri} change events whenever portal's url changes.
     * <p>
     * Whenever a close button is clicked a backing mechanism matches a proper close button action. The matched action is
     * performed and the resulting url is emitted through this {@link LiveData}.
     */
    public final LiveData<Uri> portalUriLiveData;

    /**
     * Exposes an instance of {@link LiveData} that emits {@link Boolean} change events whenever SDK is loading the Portal.
     */
    public final LiveData<Boolean> isPortalLoadingLiveData;

    /**
     * Paths of close events whose action already ran; a later click with the same path skips the
     * action and dismisses the portal instead.
     */
    public final HashSet<String> handledPaths = new HashSet<>();

    /**
     * Runs only the delayed reload from onPortalLoadFailed; onCleared removes all of its pending
     * messages.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PortalFragmentViewModel(Arguments arguments, Dependencies dependencies) {
        this.arguments = arguments;
        this.dismissManager = new PortalDismissManager();
        this.logger = dependencies.logger;
        this.portalCloseButtonManager = dependencies.portalCloseButtonManager;
        this.accessTokenManager = dependencies.accessTokenManager;
        this.eventsManager = dependencies.eventsManager;
        // Built from the arguments, so it decides between the remote and embedded URIs and applies
        // the embedded timeout on its own; its load events arrive through portalLoadObserver.
        this.portalLoadTracker = new PortalLoadTracker(
                arguments.portalType,
                arguments.shouldApplyEmbeddedTimeout,
                arguments.remotePortalUri,
                arguments.embeddedPortalUri,
                arguments.isRemotePortalAllowed
        );
        this.portalOtaUpdateLauncher = dependencies.portalOtaUpdateLauncher;
        this.portalVariantRepository = dependencies.portalVariantRepository;
        this.experimentsVariantsManager = dependencies.experimentsVariantsManager;
        this.consentFlowManager = dependencies.consentFlowManager;
        this.keyValuePublicRepository = dependencies.keyValuePublicRepository;
        this.mutablePortalUri = new MutableLiveData<>();
        this.portalUriLiveData = mutablePortalUri;
        // Taken from the manager passed in Dependencies at construction time.
        this.closeButtonStateLiveData = portalCloseButtonManager.closeButtonStateLiveData;
        this.mutableLoading = new MutableLiveData<>(true);
        this.isPortalLoadingLiveData = mutableLoading;

        // Every dismissal requested through dismissManager reaches the view as an Event.Dismiss
        // carrying the source string.
        this.dismissManager.setListener(this::dispatchDismiss);

        // Field initializers run before this constructor body, so both observers are already set
        // here; observeForever has no lifecycle owner, which is why onCleared must remove them.
        this.portalLoadTracker.loadEvents.observeForever(portalLoadObserver);
        this.accessTokenManager.addListener(this);
        // mutableLoading already holds true, so observeForever delivers true to loadingObserver
        // right away and marks any existing load timeout active.
        this.isPortalLoadingLiveData.observeForever(loadingObserver);
    }

    public PortalCloseButtonManager getPortalCloseButtonManager() {
        return this.portalCloseButtonManager;
    }


    /**
     * Falls back to PortalCloseButtonStyle.DEFAULT when the experiments variants yield no close
     * button style.
     */
    public PortalCloseButtonStyle getPortalCloseButtonStyle() {
        PortalCloseButtonStyle style = experimentsVariantsManager.getExperimentsVariants()
                .map(ExperimentsVariants::getPortalCloseButtonStyle)
                .value;
        return style != null ? style : PortalCloseButtonStyle.DEFAULT;
    }

    public PortalDismissManager getPortalDismissManager() {
        return this.dismissManager;
    }

    public PortalIntent.PortalType getPortalType() {
        return this.arguments.portalType;
    }

    public String getUserId() {
        return this.arguments.userId;
    }

    /**
     * Stores the ACCEPTED status before completing the completion signal, then finishes the flow
     * manager.
     */
    public void notifyConsentFlowFinishedAndAccepted() {
        keyValuePublicRepository.put("candlestick.sdk.user-consent-status", UserConsentStatus.ACCEPTED.name());
        consentFlowManager.completionSignal.complete();
        consentFlowManager.finish();
    }


    // region Portal URI

    /**
     * Call this from a handler whenever a close button is clicked.
     * <p>
     * Based on a backing {@link CloseButtonBehavior}, the implementation decides how to react.
     *
     * @param closeEventUri the {@link Uri} of the close event, or {@code null}.
     */
    public void onCloseButtonClick(Uri closeEventUri) {
        // A null URI, a path already in handledPaths, a path with no configured action, or an
        // action of any other type all leave this false and end in dismiss("close_button").
        boolean isActionHandled = false;
        String closeActionPath = null;
        if (closeEventUri != null) {
            closeActionPath = closeEventUri.getPath();
            if (!handledPaths.contains(closeActionPath)) {
                // Actions are looked up by the exact path of the close event; a missing entry
                // gives null, which fails both instanceof checks.
                final CloseButtonBehavior.Action action = portalCloseButtonManager.getCloseButtonBehavior()
                        .getActions().get(closeActionPath);
                if (action instanceof CloseButtonBehavior.RedirectAction) {
                    final CloseButtonBehavior.RedirectAction redirectAction = (CloseButtonBehavior.RedirectAction) action;
                    // The close event's scheme, host and fragment (the portal's configuration)
                    // are kept with the redirect target as path; its query is dropped.
                    final Uri newPortalUri = closeEventUri.buildUpon()
                            .clearQuery()
                            .path(redirectAction.getTo())
                            .build();
                    // setValue must run on the main thread, so this method is expected to be
                    // called there.
                    this.mutablePortalUri.setValue(newPortalUri);
                    handledPaths.add(closeActionPath);
                    isActionHandled = true;
                } else if (action instanceof CloseButtonBehavior.DispatchEventAction) {
                    final CloseButtonBehavior.DispatchEventAction dispatchEventAction = (CloseButtonBehavior.DispatchEventAction) action;
                    this.internalEventBus.dispatch(new Event.DispatchOnCloseEvent(dispatchEventAction.getPayload()));
                    handledPaths.add(closeActionPath);
                    isActionHandled = true;
                }
            }
        }

        if (!isActionHandled) {
            this.dismissManager.dismiss("close_button");
        }
    }

    // endregion

    // region Portal Load Handling

    // Stops the pending load timeout once loading has finished and keeps its active flag in sync.
    public final Observer<Boolean> loadingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isLoading) {
            PortalLoadTracker.PortalLoadTimeout loadTimeout = portalLoadTracker.loadTimeout;
            if (loadTimeout != null) {
                // Only the transition to false cancels the pending timeout on the tracker's
                // handler; true just marks it active again.
                if (!isLoading) portalLoadTracker.handler.removeCallbacks(loadTimeout);
                loadTimeout.active = isLoading;
            }
        }
    };

    public final Observer<PortalLoadTracker.PortalLoadEvent> portalLoadObserver = new Observer<PortalLoadTracker.PortalLoadEvent>() {
        @Override
        public void onChanged(PortalLoadTracker.PortalLoadEvent event) {
            // A local load while embedded fallback is disabled means the remote portal could not
            // be used, so the portal is dismissed and the local URI is never emitted.
            if (event instanceof PortalLoadTracker.PortalLoadedLocally && !arguments.isEmbeddedPortalFallbackEnabled) {
                dismissManager.dismiss("remote_portal_load_failure");
            } else {
                // Every other event, local or remote, has its URI pushed to the view before the
                // log line is chosen.
                mutablePortalUri.setValue(event.uri);

                if (event instanceof PortalLoadTracker.PortalLoadedLocally) {
                    final PortalVariant activePortal = portalVariantRepository.getActivePortal();

                    // Any active variant other than EMBEDDED is logged as a downloaded portal.
                    if (activePortal == PortalVariant.EMBEDDED) {
                        logger.d("PortalFragmentViewModel", String.format("Loading embedded portal. %s", event.uri));
                    } else {
                        logger.d("PortalFragmentViewModel", String.format("Loading downloaded portal. %s", event.uri));
                    }
                } else {
                    logger.d("PortalFragmentViewModel", String.format("Loading remote portal. %s", event.uri));
                }
            }
        }
    };

    public void onPortalLoaded() {
        // postValue lets this be called off the main thread; the false value reaches
        // loadingObserver later on the main thread, which then cancels the load timeout.
        mutableLoading.postValue(false);
        // compareAndSet makes the OTA check run once even if two loads race, and only for portals
        // with the embedded timeout applied.
        if (arguments.shouldApplyEmbeddedTimeout && otaUpdateChecked.compareAndSet(false, true)) {
            portalOtaUpdateLauncher.updatePortalIfRequired();
        }
    }

    public void onPortalLoadFailed() {
        // Before the tracker reports a load, loading stays true and a reload is scheduled; each
        // further failure schedules another one. After a load, the failure only clears the loading
        // state.
        if (!portalLoadTracker.isLoaded()) {
            mainHandler.postDelayed(this::dispatchReloadWebView, REFRESH_VIEW_DELAY_MS);
        } else {
            mutableLoading.postValue(false);
        }
    }

    // endregion

    @Override
    public void onAccessTokenUpdated(AccessToken accessToken) {
        // Invalid tokens are ignored; only valid ones are forwarded to the web layer as
        // DispatchOnJwtRefresh.
        if (accessToken.isValid()) {
            this.internalEventBus.dispatch(new Event.DispatchOnJwtRefresh(accessToken));
        }
    }


    @Override
    public void onCleared() {
        this.portalLoadTracker.loadEvents.removeObserver(portalLoadObserver);
        this.accessTokenManager.removeListener(this);
        this.isPortalLoadingLiveData.removeObserver(loadingObserver);
        this.dismissManager.setListener(null);
        this.portalLoadTracker.reset();
        this.mainHandler.removeCallbacksAndMessages(null);

        // A consent flow portal is marked accepted whenever its view model is cleared, regardless
        // of how the portal was closed.
        if (getPortalType() == PortalIntent.PortalType.CONSENT_FLOW) {
            notifyConsentFlowFinishedAndAccepted();
        }

        super.onCleared();
    }

    /**
     * Reports the current state of UI close by user
     *
     * @param uriString presently loaded by a webview
     * @param method    the way the UI was closed
     */
    public void trackUiClose(@Nullable String uriString, String method) {
        // The page reported is the URI's path, or null when no URI string is given.
        final Uri uri = uriString == null ? null : Uri.parse(uriString);
        final String page = uri == null ? null : uri.getPath();
        // Only consent, subsequent and sign-up flows record a UI close; every other portal type
        // records nothing.
        switch (arguments.portalType) {
            case CONSENT_FLOW:
            case SUBSEQUENT_FLOW:
            case SIGN_UP_FLOW:
                eventsManager.recordUiClose(page, arguments.earningsTriggerName, method);
                break;

            default:
                break;
        }
    }

    private void dispatchDismiss(String source) {
        this.internalEventBus.dispatch(new Event.Dismiss(source));
    }

    private void dispatchReloadWebView() {
        // Reads the latest load event when the delayed call runs, not when the failure happened;
        // if none exists yet, no reload is dispatched.
        final PortalLoadTracker.PortalLoadEvent portalLoadEvent = portalLoadTracker.loadEvents.getValue();
        if (portalLoadEvent != null) {
            this.internalEventBus.dispatch(new Event.ReloadWebView(portalLoadEvent.uri));
        }
    }

    /**
     * Represents a set of interface actions intended for a view. Dispatched through {@link #eventBus}.
     */
    public static class Event {

        /**
         * It informs the view layer about a portal dismissal event needed to be taken care of.
         */
        public static final class Dismiss extends Event {

            /**
             * Indicates what triggered the dismissal.
             */
            final public String source;

            /**
             * The source strings used in this class are "close_button" and
             * "remote_portal_load_failure"; others come from whoever calls the dismiss manager.
             */
            public Dismiss(String source) {
                this.source = source;
            }
        }

        /**
         * Asks the view to reload the web content
         */
        public static final class ReloadWebView extends Event {

            public final Uri uri;

            /**
             * The URI is the one from the tracker's most recent load event.
             */
            public ReloadWebView(Uri uri) {
                this.uri = uri;
            }
        }

        /**
         * Represents an event caused by a close button's {@link CloseButtonBehavior.DispatchEventAction}.
         */
        public static final class DispatchOnCloseEvent extends Event {

            /**
             * It carries details of the event in a form of a JSON object. Dispatch these details to the web layer.
             */
            public final JSONObject payload;

            /**
             * The payload comes unchanged from the matched DispatchEventAction.
             */
            public DispatchOnCloseEvent(JSONObject payload) {
                this.payload = payload;
            }
        }

        /**
         * Represents an event caused by a JWT refresh event.
         */
        public static final class DispatchOnJwtRefresh extends Event {

            /**
             * It carries up to date {@link AccessToken} that should be dispatched to the web page.
             */
            public final AccessToken accessToken;

            /**
             * Only dispatched for tokens whose isValid returns true.
             */
            public DispatchOnJwtRefresh(AccessToken accessToken) {
                this.accessToken = accessToken;
            }
        }

        public static final class ShowToast extends Event {

            public final String message;

            public ShowToast(String message) {
                this.message = message;
            }
        }
    }

    /**
     * Used internally by the {@link Factory} object whenever a new instance of {@link PortalFragmentViewModel} has to be created.
     */
    public static class Arguments {

        public final PortalIntent.PortalType portalType;
        public final Uri remotePortalUri;
        public final Uri embeddedPortalUri;
        public final String userId;
        public final boolean shouldApplyEmbeddedTimeout;
        public final boolean isEmbeddedPortalFallbackEnabled;
        public final String earningsTriggerName;
        public final boolean isRemotePortalAllowed;

        /**
         * The parameter order differs from the field order: isRemotePortalAllowed comes before
         * earningsTriggerName, so callers must pass them in this order.
         */
        public Arguments(PortalIntent.PortalType portalType,
                         Uri remotePortalUri,
                         Uri embeddedPortalUri,
                         String userId,
                         boolean shouldApplyEmbeddedTimeout,
                         boolean isEmbeddedPortalFallbackEnabled,
                         boolean isRemotePortalAllowed,
                         String earningsTriggerName) {
            this.portalType = portalType;
            this.remotePortalUri = remotePortalUri;
            this.embeddedPortalUri = embeddedPortalUri;
            this.userId = userId;
            this.shouldApplyEmbeddedTimeout = shouldApplyEmbeddedTimeout;
            this.isEmbeddedPortalFallbackEnabled = isEmbeddedPortalFallbackEnabled;
            this.earningsTriggerName = earningsTriggerName;
            this.isRemotePortalAllowed = isRemotePortalAllowed;
        }
    }

    /**
     * Stores all the dependencies required to construct a properly initialized instance of {@link PortalFragmentViewModel}
     */
    public static class Dependencies {

        final public Logger logger;
        final public PortalCloseButtonManager portalCloseButtonManager;
        final public AccessTokenManager accessTokenManager;
        final public CrashReporter eventsManager;
        final public PortalOtaUpdateLauncher portalOtaUpdateLauncher;
        final public PortalVariantRepository portalVariantRepository;
        final public ExperimentsVariantsManager experimentsVariantsManager;
        final public FlowManager consentFlowManager;
        final public ConfigurationStore keyValuePublicRepository;

        /**
         * Each dependency is copied as given, with no null checks; portalCloseButtonManager must
         * not be null, because the view model constructor reads its LiveData.
         */
        public Dependencies(Logger logger, PortalCloseButtonManager portalCloseButtonManager, AccessTokenManager accessTokenManager, CrashReporter eventsManager, PortalOtaUpdateLauncher portalOtaUpdateLauncher, PortalVariantRepository portalVariantRepository, ExperimentsVariantsManager experimentsVariantsManager, FlowManager consentFlowManager, ConfigurationStore keyValuePublicRepository) {
            this.logger = logger;
            this.portalCloseButtonManager = portalCloseButtonManager;
            this.accessTokenManager = accessTokenManager;
            this.eventsManager = eventsManager;
            this.portalOtaUpdateLauncher = portalOtaUpdateLauncher;
            this.portalVariantRepository = portalVariantRepository;
            this.experimentsVariantsManager = experimentsVariantsManager;
            this.consentFlowManager = consentFlowManager;
            this.keyValuePublicRepository = keyValuePublicRepository;
        }
    }

    /**
     * Constructs properly initialized {@link PortalFragmentViewModel}s.
     */
    public static class Factory implements ViewModelProvider.Factory {

        final public Arguments arguments;
        final public Dependencies dependencies;

        public Factory(Arguments arguments, Dependencies dependencies) {
            this.arguments = arguments;
            this.dependencies = dependencies;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Each call builds a new view model from the same Arguments and Dependencies;
            // modelClass is not checked, so the cast only works when PortalFragmentViewModel is
            // the requested class or one of its supertypes.
            return (T) new PortalFragmentViewModel(arguments, dependencies);
        }
    }
}
