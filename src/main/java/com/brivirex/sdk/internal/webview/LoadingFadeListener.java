package com.brivirex.sdk.internal.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivirex.sdk.portal.PortalFragment;

/**
 * Removes the loading indicator from the layout once its fade-out ends, so it no longer takes
 * touches or draws over the portal.
 */
public final class LoadingFadeListener extends AnimatorListenerAdapter {

    @NonNull
    public final PortalFragment fragment;

    public LoadingFadeListener(@NonNull PortalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        final View loadingIndicatorView = fragment.loadingIndicatorView;
        if (loadingIndicatorView != null) {
            loadingIndicatorView.setVisibility(View.GONE);
        }
    }
}
