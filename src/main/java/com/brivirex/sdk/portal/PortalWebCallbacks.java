package com.brivirex.sdk.portal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the web client reports about the portal page, passed on to the fragment's ViewModel and
 * load tracker. Called on the main thread.
 */
public final class PortalWebCallbacks {

    @NonNull
    public final PortalFragment fragment;

    public PortalWebCallbacks(@NonNull PortalFragment fragment) {
        this.fragment = fragment;
    }

    /** The portal page loaded without a main-frame error. */
    public void onPortalPageFinished() {
        final PortalFragmentViewModel viewModel = fragment.viewModel;
        if (viewModel == null) {
            return;
        }
        viewModel.portalLoadTracker.markLoaded();
        viewModel.onPortalLoaded();
    }

    /**
     * The portal page failed to load. A failing remote portal is replaced with the embedded one;
     * any other failure goes to the ViewModel, which retries until a page loaded.
     */
    public void onPortalPageFailed(@Nullable String url, int errorCode, @Nullable String description) {
        final PortalFragmentViewModel viewModel = fragment.viewModel;
        if (viewModel == null) {
            return;
        }
        if (fragment.logger != null) {
            fragment.logger.w("PortalWebCallbacks",
                    String.format("Failed to load %s: %d %s", url, errorCode, description));
        }
        final PortalLoadTracker tracker = viewModel.portalLoadTracker;
        if (!tracker.isLoaded() && tracker.fallBackToEmbedded()) {
            return;
        }
        viewModel.onPortalLoadFailed();
    }
}
