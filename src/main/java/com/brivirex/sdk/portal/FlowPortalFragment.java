/*
 * Hosts the main portal in a transparent web view and drives its close button from the view model.
 * instantiate passes the launching Intent through the fragment arguments. createViewModel keeps
 * the view model that the base class builds, and onViewCreated then observes its close-button
 * state. Each state is mapped onto the closeButton view's visibility, its items and its timer.
 * onViewCreated reads viewModel, so it relies on createViewModel having run before it.
 */
package com.brivirex.sdk.portal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivirex.sdk.R;
import com.brivirex.sdk.impl.SdkContainer;

/**
 * Fragment that contains the main portal.
 */
public class FlowPortalFragment extends PortalFragment {

    public PortalFragmentViewModel viewModel;

    public static Fragment instantiate(@NonNull Intent intent) {
        Fragment result = new FlowPortalFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("activityIntent", intent);

        result.setArguments(arguments);
        return result;
    }

    @Override
    public PortalFragmentViewModel createViewModel(SdkContainer container, @NonNull Intent intent) {
        viewModel = super.createViewModel(container, intent);
        return viewModel;
    }

    @Override
    public @Nullable Integer getViewLayoutResId() {
        return R.layout.fragment_portal_auth;
    }

    private void updateCloseButton(@NonNull PortalCloseButtonManager.CloseButtonState closeButtonState) {
        // The container stays visible while either part shows. It becomes GONE, taking no layout
        // space, only when both the cross and the timer are hidden.
        boolean visible = closeButtonState.isCloseButtonVisible || closeButtonState.isTimerVisible;
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        closeButton.setItemsVisibility(closeButtonState.isCloseButtonVisible, closeButtonState.isTimerVisible);
        closeButton.setTimer(closeButtonState.countdownSeconds);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // callback never touches a closeButton that belongs to a dead view.
        viewModel.closeButtonStateLiveData.observe(getViewLifecycleOwner(), (closeButtonState) ->
            updateCloseButton(closeButtonState)
        );
    }
}
