package com.brivirex.sdk.internal.initialization;

import androidx.annotation.Nullable;

import com.brivirex.sdk.PresenterListener;

/**
 * The SDK's presenter. The SDK activity's ViewModel attaches it when the portal screen comes up
 * and detaches it when the screen goes away; each is reported to the host's listener.
 */
public final class Presenter implements com.brivirex.sdk.Presenter {

    @Nullable
    public volatile PresenterListener listener;

    @Override
    public void setListener(@Nullable PresenterListener listener) {
        this.listener = listener;
    }

    /** The portal screen is shown. */
    public void attach() {
        final PresenterListener current = listener;
        if (current != null) {
            current.onPortalShow();
        }
    }

    /** The portal screen is dismissed. */
    public void detach() {
        final PresenterListener current = listener;
        if (current != null) {
            current.onPortalDismiss();
        }
    }
}
