package com.brivirex.sdk.portal;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

/**
 * Counts the close button down one second at a time. Each tick publishes the seconds left and
 * keeps what is visible; the end shows the close button.
 */
public final class CloseCountdownTimer extends CountDownTimer {

    public static final long TICK_INTERVAL_MS = 1000L;

    @NonNull
    public final PortalCloseButtonManager manager;

    public CloseCountdownTimer(@NonNull PortalCloseButtonManager manager, long millisInFuture) {
        super(millisInFuture, TICK_INTERVAL_MS);
        this.manager = manager;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounded up, so 4.2 s left shows "5" and the last second shows "1", never "0".
        final long secondsLeft = (millisUntilFinished + TICK_INTERVAL_MS - 1) / TICK_INTERVAL_MS;
        final PortalCloseButtonManager.CloseButtonState current = manager.stateLiveData.getValue();
        final boolean isCloseButtonVisible = current != null && current.isCloseButtonVisible;
        final boolean isTimerVisible = current == null || current.isTimerVisible;
        manager.stateLiveData.setValue(
                new PortalCloseButtonManager.CloseButtonState(isCloseButtonVisible, isTimerVisible, secondsLeft));
    }

    @Override
    public void onFinish() {
        manager.resetCloseButtonCountdown(0L);
    }
}
