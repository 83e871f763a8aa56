/*
 * Shows a web portal inside a fragment, with a native close button laid over it. The host Intent
 * is stored in the fragment arguments, turned into view-model arguments in onCreate, and read
 * again in onViewCreated. That second read happens once the close button has been styled and the
 * WebView configured. From then on the view model drives the UI through four LiveData streams: the
 * portal URI (which builds a WebView client and loads the page), the loading flag (fade-in), the
 * close-button state, and one-off events. Events are either pushed into the page as DOM
 * CustomEvents or turned into a fragment result, a toast or a reload. onCreate must run before
 * onViewCreated because every observer and the close-button style read the viewModel field it
 * sets.
 */
package com.brivirex.sdk.portal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.brivirex.sdk.R;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.impl.SdkContainer;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.ui.ViewHelper;
import com.brivirex.sdk.internal.webview.LoadingFadeListener;
import com.brivirex.sdk.internal.webview.OtaUpdateHandler;
import com.brivirex.sdk.internal.webview.PortalWebViewClient;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateService;
import com.brivirex.sdk.utils.DimensionUtils;
import com.brivirex.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment responsible for showing a generic portal in a web view.
 */
public class PortalFragment extends Fragment {

    /**
     * Assigned in onViewCreated and used by every LiveData callback, so these views are only valid
     * while the fragment's view exists.
     */
    public WebView webView;
    public View loadingIndicatorView;
    public PortalCloseButton closeButton;

    /**
     * Built once in onCreate; all UI decisions after that come from its LiveData and getters.
     */
    public PortalFragmentViewModel viewModel;
    public Logger logger;

    /**
     * Bundle key under which the dismiss result carries the portal type, so the receiver can tell
     * which portal closed.
     */
    public static final String FRAGMENT_RESULT_KEY_PORTAL_TYPE = "com.brivirex.sdk.portal.PortalFragment.FRAGMENT_RESULT_KEY_PORTAL_TYPE";
    /**
     * Request key passed to setFragmentResult when a Dismiss event arrives.
     */
    public static final String REQUEST_KEY_DISMISS = "com.brivirex.sdk.portal.PortalFragment.REQUEST_KEY_DISMISS";

    /**
     * The whole host Intent is stored under "activityIntent", the same key onCreate and
     * onViewCreated read back, so a fragment not built here has no arguments and requireArguments
     * throws.
     */
    public static Fragment instantiate(Intent activityIntent) {
        PortalFragment fragment = new PortalFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("activityIntent", activityIntent);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Subclasses change what is parsed by overriding createViewModelArgumentsFromIntent; the
     * container still builds the view model with this fragment as owner.
     */
    public PortalFragmentViewModel createViewModel(SdkContainer sdkContainer, Intent hostActivityIntent) {
        return sdkContainer.createPortalFragmentViewModel(this, createViewModelArgumentsFromIntent(hostActivityIntent));
    }

    /**
     * Constructs the view model arguments using {@link Intent} related to the portal.
     * Override this when subclassing.
     * @param initIntent Intent related to a subclass for PortalFragment.class.
     * @return View model arguments for PortalFragment view model.
     */
    public PortalFragmentViewModel.Arguments createViewModelArgumentsFromIntent(Intent initIntent) {
        // A missing extra yields null, and the cast lets null through to the arguments unchanged.
        PortalIntent.PortalType portalType =
                (PortalIntent.PortalType) initIntent.getSerializableExtra("portal_type");
        // The remote portal address travels as the Intent's data URI, while the embedded one is a
        // separate Parcelable extra.
        Uri remotePortalUri = initIntent.getData();
        Uri embeddedPortalUri = initIntent.getParcelableExtra("embedded_portal_uri");
        String userId = initIntent.getStringExtra("user_id");
        // Defaults differ on purpose: with none of these extras set, the embedded timeout is off
        // while embedded fallback and remote portals are both allowed.
        boolean shouldApplyEmbeddedTimeout =
                initIntent.getBooleanExtra("should_apply_embedded_timeout", false);
        boolean isEmbeddedPortalFallbackEnabled =
                initIntent.getBooleanExtra("is_embedded_portal_fallback_enabled", true);
        boolean isRemotePortalAllowed =
                initIntent.getBooleanExtra("is_remote_portal_allowed", true);
        String earningsTriggerName = initIntent.getStringExtra("earnings_trigger_name");

        return new PortalFragmentViewModel.Arguments(
                /* portalType */ portalType,
                /* remotePortalUri */ remotePortalUri,
                /* embeddedPortalUri */ embeddedPortalUri,
                /* userId */ userId,
                /* shouldApplyEmbeddedTimeout */ shouldApplyEmbeddedTimeout,
                /* isEmbeddedPortalFallbackEnabled */ isEmbeddedPortalFallbackEnabled,
                /* isRemotePortalAllowed */ isRemotePortalAllowed,
                /* earningsTriggerName */ earningsTriggerName
        );
    }

    /**
     * Gets view's layout resource ID.
     */
    public Integer getViewLayoutResId() {
        return R.layout.fragment_portal;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK singleton and its container are looked up again in onViewCreated rather than
        // kept in a field; only the logger is kept.
        CandlestickSdkImpl sdkInstance = CandlestickSdkImpl.getInstance(requireContext());
        SdkContainer sdkContainer = sdkInstance.getContainer();
        logger = sdkContainer.getLogger();

        // Must use the same key as instantiate; a null Intent here would fail inside
        // createViewModelArgumentsFromIntent.
        Intent hostActivityIntent = requireArguments().getParcelable("activityIntent");
        viewModel = createViewModel(sdkContainer, hostActivityIntent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getViewLayoutResId(), container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent hostActivityIntent = requireArguments().getParcelable("activityIntent");
        CandlestickSdkImpl sdkInstance = CandlestickSdkImpl.getInstance(requireContext());
        SdkContainer sdkContainer = sdkInstance.getContainer();

        ConstraintSet constraintSet;

        ConstraintLayout constraintLayout = view.findViewById(R.id.portalConstraintLayout);

        // Get the close button style.
        PortalCloseButtonStyle portalCloseButtonStyle = viewModel.getPortalCloseButtonStyle();

        closeButton = view.findViewById(R.id.closeButton);
        // The HTML template comes from the view model's style, so the button's look is set before
        // its placement.
        closeButton.setHtmlTemplate(portalCloseButtonStyle.htmlTemplate);

        // The button's layout constraints are cloned and then cleared, so the constraints chosen
        // below replace them instead of mixing with them.
        constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.clear(R.id.closeButton);

        // Each corner anchors the button to two edges of the root layout, for example TOP_RIGHT
        // pins its top and right sides to the parent's top and right.
        switch (portalCloseButtonStyle.position) {
            case TOP_LEFT:
                constraintSet.connect(R.id.closeButton, ConstraintSet.TOP, R.id.portalConstraintLayout, ConstraintSet.TOP);
                constraintSet.connect(R.id.closeButton, ConstraintSet.LEFT, R.id.portalConstraintLayout, ConstraintSet.LEFT);
                break;
            case TOP_RIGHT:
                constraintSet.connect(R.id.closeButton, ConstraintSet.TOP, R.id.portalConstraintLayout, ConstraintSet.TOP);
                constraintSet.connect(R.id.closeButton, ConstraintSet.RIGHT, R.id.portalConstraintLayout, ConstraintSet.RIGHT);
                break;
            case BOTTOM_LEFT:
                constraintSet.connect(R.id.closeButton, ConstraintSet.BOTTOM, R.id.portalConstraintLayout, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.closeButton, ConstraintSet.LEFT, R.id.portalConstraintLayout, ConstraintSet.LEFT);
                break;
            case BOTTOM_RIGHT:
                constraintSet.connect(R.id.closeButton, ConstraintSet.BOTTOM, R.id.portalConstraintLayout, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.closeButton, ConstraintSet.RIGHT, R.id.portalConstraintLayout, ConstraintSet.RIGHT);
                break;
        }

        // applyTo rewrites the button's layout params, so size and margins are set only after it;
        // otherwise they would be overwritten.
        constraintSet.applyTo(constraintLayout);

        // Style values are in dp and converted to pixels for the current display.
        ConstraintLayout.LayoutParams closeButtonLayoutParams = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonLayoutParams.width =
                DimensionUtils.dpToPx(getResources(), (float) portalCloseButtonStyle.width);
        closeButtonLayoutParams.height =
                DimensionUtils.dpToPx(getResources(), (float) portalCloseButtonStyle.height);
        closeButtonLayoutParams.topMargin =
                DimensionUtils.dpToPx(getResources(), (float) portalCloseButtonStyle.marginVertical);
        // The same margin goes on both vertical sides (and both horizontal sides below);
        // ConstraintLayout only applies margins on constrained sides, so only the two edges picked
        // by the switch take effect.
        closeButtonLayoutParams.bottomMargin = closeButtonLayoutParams.topMargin;
        closeButtonLayoutParams.leftMargin =
                DimensionUtils.dpToPx(getResources(), (float) portalCloseButtonStyle.marginHorizontal);
        closeButtonLayoutParams.rightMargin = closeButtonLayoutParams.leftMargin;
        closeButton.setLayoutParams(closeButtonLayoutParams);

        // Initial state before closeButtonStateLiveData delivers a value: close image shown, timer
        // hidden and set to zero.
        closeButton.setItemsVisibility(/* isCloseImageVisible */ true, /* isTimerVisible */ false);
        closeButton.setTimer(0L);
        closeButton.setOnClickListener(this::onCloseButtonClick);

        // Extend close button touch area only if view with R.id.closeButtonExtender is present.
        View extenderView = view.findViewById(R.id.closeButtonExtender);
        // The extender needs real bounds for its touch rectangle, so the delegate is installed
        // only after layout; layouts without this view keep the button's normal hit area.
        if (extenderView != null) {
            ViewHelper.runWhenLaidOut(extenderView, () -> {
                extendCloseButtonTouchArea(extenderView);
            });
        }

        webView = view.findViewById(R.id.webView);
        // JavaScript, DOM storage, databases, geolocation and pop-up windows are enabled for the
        // portal page, and the JS bridge built in loadPortal needs JavaScript.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Disable the default behavior of requiring a user gesture to play media.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // With the loading indicator in use, the WebView keeps its layout visibility until
        // onPortalLoadingChanged fades it in.
        if (!shouldUseLoadingIndicator()) {
            webView.setVisibility(View.VISIBLE);
        }

        loadingIndicatorView = view.findViewById(R.id.loadingIndicatorView);

        if (!shouldUseLoadingIndicator()) {
            loadingIndicatorView.setVisibility(View.GONE);
        }

        // Read once here and captured by the URI observer, so every load of this view uses the
        // same portal type.
        PortalIntent.PortalType portalType = viewModel.getPortalType();

        // All observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are registered again if it is recreated.
        viewModel.portalUriLiveData.observe(getViewLifecycleOwner(), uri -> {
            loadPortal(sdkContainer, portalType, uri);
        });

        viewModel.isPortalLoadingLiveData.observe(getViewLifecycleOwner(), isLoading -> {
            onPortalLoadingChanged(isLoading);
        });

        viewModel.closeButtonStateLiveData.observe(getViewLifecycleOwner(), state -> {
            onCloseButtonStateChanged(state);
        });

        viewModel.eventBus.observe(getViewLifecycleOwner(), event -> {
            handleEvent(event);
        });
    }

    /**
     * Each URI emission builds a new JS bridge, URL handler, OTA handler and WebView client, so a
     * later URI replaces the previous client rather than reusing it.
     */
    private void loadPortal(SdkContainer sdkContainer, PortalIntent.PortalType portalType, Uri portalUri) {
        // Set up web view client.
        String userId = viewModel.getUserId();
        PortalWebCallbacks portalWebCallbacks = new PortalWebCallbacks(this);
        // Takes the logger straight from the container, hiding the field of the same name inside
        // this method.
        Logger logger = sdkContainer.getLogger();
        PortalJsBridge portalJsBridge = new PortalJsBridge(
                userId,
                logger,
                sdkContainer.getRecaptchaPortalService(),
                sdkContainer.getAccessTokenManager(),
                sdkContainer.getAppConnectManager(),
                sdkContainer.getFirebasePhoneAuthPortalService(),
                viewModel.getPortalCloseButtonManager(),
                sdkContainer.getCustomTabsPresenter(),
                viewModel.getPortalDismissManager(),
                sdkContainer.getGaidRepository(),
                sdkContainer.getFlowSecretsRepository()
        );

        NativeUrlHandler nativeUrlHandler = new NativeUrlHandler(logger, viewModel.getPortalDismissManager());
        PortalOtaUpdateService portalOtaUpdateService = sdkContainer.getPortalOtaUpdateService();
        OtaUpdateHandler otaUpdateHandler = new OtaUpdateHandler(requireContext(), logger, portalOtaUpdateService);
        PortalWebViewClient portalWebViewClient = new PortalWebViewClient(
                portalWebCallbacks,
                logger,
                nativeUrlHandler,
                portalJsBridge,
                otaUpdateHandler,
                portalUri
        );
        // The client is installed before loadUrl, so the first navigation already goes through its
        // callbacks.
        webView.setWebViewClient(portalWebViewClient);

        // Load the web view.
        webView.loadUrl(portalUri.toString());
    }

    /**
     * When loading ends, the WebView goes from alpha 0 to 1 while the indicator fades to 0, both
     * over 400 ms, so the two cross-fade; LoadingFadeListener receives this fragment for the end
     * of the indicator's fade.
     */
    private void onPortalLoadingChanged(Boolean isLoading) {
        if (!isLoading && shouldUseLoadingIndicator()) {
            webView.setVisibility(View.VISIBLE);
            webView.setAlpha(0f);
            // A null listener clears any listener left on the WebView's reused animator by earlier
            // animations.
            webView.animate()
                    .alpha(1f)
                    .setDuration(400L)
                    .setListener(null);

            loadingIndicatorView.animate()
                    .alpha(0f)
                    .setDuration(400L)
                    .setListener(new LoadingFadeListener(this));
        }
    }

    private void onCloseButtonStateChanged(PortalCloseButtonManager.CloseButtonState closeButtonState) {
        // The button stays on screen if either part is shown; for example a hidden close image
        // with a running timer still shows the button, with just the timer.
        boolean isCloseButtonGloballyVisible = closeButtonState.isCloseButtonVisible || closeButtonState.isTimerVisible;
        closeButton.setVisibility(isCloseButtonGloballyVisible ? View.VISIBLE : View.GONE);
        closeButton.setItemsVisibility(closeButtonState.isCloseButtonVisible, closeButtonState.isTimerVisible);
        closeButton.setTimer(closeButtonState.countdownSeconds);
    }

    private void onCloseButtonClick(View v) {
        // Before the first page there is no URL: the click then just dismisses.
        Uri currentUri = webView.getUrl() == null ? null : Uri.parse(webView.getUrl());
        viewModel.onCloseButtonClick(currentUri);
    }

    private void handleEvent(PortalFragmentViewModel.Event event) {
        // The payload is {"jwt": <token>}; if building it throws, the error is logged and an empty
        // object is dispatched instead.
        if (event instanceof PortalFragmentViewModel.Event.DispatchOnJwtRefresh) {
            AccessToken accessToken = ((PortalFragmentViewModel.Event.DispatchOnJwtRefresh) event).accessToken;

            JSONObject jwtPayload = new JSONObject();
            try {
                jwtPayload.put("jwt", accessToken.value);
            } catch (JSONException e) {
                logger.e("PortalFragment", "Failed to create JWT payload.", e);
            }

            dispatchEventToWeb("onJwtRefresh", jwtPayload);
        } else if (event instanceof PortalFragmentViewModel.Event.DispatchOnCloseEvent) {
            // The view model supplies this payload ready-made, and it goes to the page unchanged.
            JSONObject payload = ((PortalFragmentViewModel.Event.DispatchOnCloseEvent) event).payload;
            dispatchEventToWeb("onClose", payload);
        } else if (event instanceof PortalFragmentViewModel.Event.Dismiss) {
            PortalFragmentViewModel.Event.Dismiss dismissEvent =
                    (PortalFragmentViewModel.Event.Dismiss) event;

            // The close is tracked with the current page URL and the dismiss source before the
            // result is sent.
            viewModel.trackUiClose(webView.getUrl(), dismissEvent.source);

            Bundle bundle = new Bundle();

            bundle.putSerializable(
                    FRAGMENT_RESULT_KEY_PORTAL_TYPE,
                    viewModel.getPortalType()
            );

            // Dismissal is reported as a fragment result on the parent manager; this fragment does
            // not remove itself.
            getParentFragmentManager().setFragmentResult(
                    REQUEST_KEY_DISMISS,
                    bundle
            );
        } else if (event instanceof PortalFragmentViewModel.Event.ShowToast) {
            PortalFragmentViewModel.Event.ShowToast showToastEvent =
                    (PortalFragmentViewModel.Event.ShowToast) event;

            Toast.makeText(requireContext(), showToastEvent.message, Toast.LENGTH_SHORT).show();
        } else if (event instanceof PortalFragmentViewModel.Event.ReloadWebView) {
            PortalFragmentViewModel.Event.ReloadWebView reloadWebViewEvent =
                    (PortalFragmentViewModel.Event.ReloadWebView) event;
            Uri uri = reloadWebViewEvent.uri;
            // Reloads through the client installed by the last loadPortal call, since no new
            // client is built here.
            webView.loadUrl(uri.toString());
        }
    }

    // Dispatch events to the web app. The web app can use addEventListener to listen for the events.
    public final void dispatchEventToWeb(String eventTypeSuffix, JSONObject payload) {
        // For suffix "onClose" and payload {"a":1} this builds document.dispatchEvent(new
        // CustomEvent("candlestick.onClose", { detail: {"a":1} })), with the JSONObject's text
        // used directly as a JS object literal.
        String javaScript = String.format(
                "document.dispatchEvent(new CustomEvent(\"candlestick.%s\", { detail: %s } ))",
                eventTypeSuffix,
                payload);
        // The callback gets the script's result as a JSON string, here what dispatchEvent
        // returned, and only logs it.
        webView.evaluateJavascript(javaScript, result -> {
            logJsResponse(eventTypeSuffix, result);
        });
    }

    private void logJsResponse(String eventTypeSuffix, String result) {
        logger.d("PortalFragment", String.format("Event '%s' sent. WebView response: [%s].", eventTypeSuffix, result));
    }

    /**
     * getLocalVisibleRect gives the extender's visible area in its own coordinates, and the
     * TouchDelegate sends touches in that area to the close button, so the whole extender acts as
     * the button's hit area.
     */
    private void extendCloseButtonTouchArea(View viewTouchAreaExtender) {
        Rect extenderRect = new Rect();
        viewTouchAreaExtender.getLocalVisibleRect(extenderRect);
        viewTouchAreaExtender.setTouchDelegate(new TouchDelegate(extenderRect, closeButton));
    }

    /**
     * Should the loading indicator be used?
     * @return True if loading indicator should be used, false otherwise.
     */
    public boolean shouldUseLoadingIndicator() {
        // Returning true here means the two early visibility branches in onViewCreated are skipped
        // and the fade in onPortalLoadingChanged runs; an override returning false shows the
        // WebView at once and hides the indicator.
        return true;
    }
}
