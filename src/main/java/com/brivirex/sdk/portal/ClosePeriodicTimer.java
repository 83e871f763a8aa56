package com.brivirex.sdk.portal;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

/**
 * Runs while the portal keeps the close button hidden. When a whole period passes without the
 * portal showing the button or a countdown again, the close button comes back, so a portal that
 * hid it and then stalled cannot trap the user. A later hide starts a new period.
 */
public final class ClosePeriodicTimer extends CountDownTimer {

    @NonNull
    public final PortalCloseButtonManager manager;

    public ClosePeriodicTimer(@NonNull PortalCloseButtonManager manager, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Only the end of the period matters.
    }

    @Override
    public void onFinish() {
        // The manager cancels a timer it replaces or drops, so only its current one gets here.
        manager.resetCloseButtonCountdown(0L);
    }
}
