/*
 * Takes the result of one app verification for a portal route and turns it into a navigation event
 * on the activity ViewModel. The constructor captures every portal parameter up front. onSubscribe
 * ties the subscription to the ViewModel's disposables. onSuccess builds the portal intent from
 * those parameters plus the verification payload and dispatches NavigateToFlowPortal, while
 * onError logs the error and dispatches Dismiss. The JWT is read from the app connect manager when
 * the result arrives, not when the observer is created.
 */
package com.brivirex.sdk.internal.portalflow;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.AppConnectState;
import com.brivirex.sdk.AppConnectStatus;
import com.brivirex.sdk.activities.CandlestickSdkActivityViewModel;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.internal.reactive.SingleObserver;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.verification.VerificationResult;
import com.brivirex.sdk.portal.PortalIntent;

/**
 * Continues a portal route once the app is verified: the portal intent carries the verification
 * payload (and the JWT when the session is connected by then) and opens as the flow portal, where
 * the user signs in. A failed verification closes the screen.
 */
public final class PortalVerificationObserver implements SingleObserver<VerificationResult> {

    @NonNull
    public final CandlestickSdkActivityViewModel viewModel;
    @NonNull
    public final PortalIntent.PortalType portalType;
    @NonNull
    public final ExperimentsVariants experimentsVariants;
    @Nullable
    public final String userId;
    @Nullable
    public final String earningsTriggerName;
    @Nullable
    public final String location;
    @Nullable
    public final Uri remoteLocationUri;
    @Nullable
    public final String path;
    @Nullable
    public final String query;
    /**
     * Passed to the intent builder as given; this class does not read it otherwise.
     */
    public final boolean shouldApplyEmbeddedPortalTimeout;

    public PortalVerificationObserver(@NonNull CandlestickSdkActivityViewModel viewModel,
                                      @NonNull PortalIntent.PortalType portalType,
                                      @NonNull ExperimentsVariants experimentsVariants,
                                      @Nullable String userId,
                                      @Nullable String earningsTriggerName,
                                      @Nullable String location,
                                      @Nullable Uri remoteLocationUri,
                                      @Nullable String path,
                                      @Nullable String query,
                                      boolean shouldApplyEmbeddedPortalTimeout) {
        this.viewModel = viewModel;
        this.portalType = portalType;
        this.experimentsVariants = experimentsVariants;
        this.userId = userId;
        this.earningsTriggerName = earningsTriggerName;
        this.location = location;
        this.remoteLocationUri = remoteLocationUri;
        this.path = path;
        this.query = query;
        this.shouldApplyEmbeddedPortalTimeout = shouldApplyEmbeddedPortalTimeout;
    }

    /**
     * The handle joins the ViewModel's subscriptions, so clearing the ViewModel stops a pending
     * verification.
     */
    @Override
    public void onSubscribe(ApiResult result) {
        viewModel.disposables.add(result);
    }

    @Override
    public void onSuccess(VerificationResult result) {
        // The state is read at this point, so a connection completed while verification ran still
        // supplies its access token.
        final AppConnectState appConnectState = viewModel.appConnectManager.getState();
        // A null state, or any status other than CONNECTED, leaves jwt null, and the builder gets
        // that null.
        final String jwt = appConnectState != null && appConnectState.getStatus() == AppConnectStatus.CONNECTED
                ? appConnectState.getAccessToken()
                : null;

        // Each captured field goes to the builder unchanged, nulls included. Only jwt and the
        // payload come from this call.
        final Intent intent = viewModel.portalIntentBuilderRepository.builder()
                .setEarningsTriggerName(earningsTriggerName)
                .setPortalType(portalType)
                .setPath(path)
                .setQuery(query)
                .setJwt(jwt)
                .setUserId(userId)
                .setAppVerificationPayload(result.payload)
                .setExperimentsInfo(experimentsVariants.getExperiments())
                .setIsRemotePortalAllowed(experimentsVariants.isRemotePortalAllowed())
                .setShouldApplyEmbeddedTimeout(shouldApplyEmbeddedPortalTimeout)
                .setRemoteLocationName(location)
                .setRemoteLocationUri(remoteLocationUri)
                .build()
                .intent;

        // Navigation leaves through the ViewModel's event bus; this observer starts no activity
        // itself.
        viewModel.mutableEventBus.dispatch(new CandlestickSdkActivityViewModel.Event.NavigateToFlowPortal(intent));
    }

    @Override
    public void onError(Throwable error) {
        // Every error type takes this path, so any failure is logged with the ViewModel's logger
        // and the screen is dismissed.
        viewModel.logger.e("PortalVerificationObserver", "App verification failed; closing the portal.", error);
        viewModel.mutableEventBus.dispatch(new CandlestickSdkActivityViewModel.Event.Dismiss());
    }
}
