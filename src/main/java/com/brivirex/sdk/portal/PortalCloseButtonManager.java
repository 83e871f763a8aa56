/*
 * Holds the close-button state as LiveData, together with the timers that change it. The
 * constructor publishes the given visibility with a 5-second count and starts a matching countdown
 * timer. resetCloseButtonCountdown cancels the running countdown and then acts on the new seconds
 * value: 0 shows the cross, a positive value runs a new countdown, and a negative value hides both
 * and starts a ClosePeriodicTimer with a 6000 ms period. The current CloseButtonBehavior is kept
 * here for callers.
 */
package com.brivirex.sdk.portal;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;

/**
 * Class that owns the logic to decide when and if the close button should be rendered on the screen.
 */
public class PortalCloseButtonManager {

    public static final class CloseButtonState {
        public final boolean isCloseButtonVisible;
        public final boolean isTimerVisible;
        public final long countdownSeconds;

        public CloseButtonState(boolean isCloseButtonVisible, boolean isTimerVisible, long countdownSeconds) {
            this.isCloseButtonVisible = isCloseButtonVisible;
            this.isTimerVisible = isTimerVisible;
            this.countdownSeconds = countdownSeconds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CloseButtonState that = (CloseButtonState) o;
            return this.isCloseButtonVisible == that.isCloseButtonVisible
                && this.isTimerVisible == that.isTimerVisible
                && this.countdownSeconds == that.countdownSeconds;
        }

        @Override
        public int hashCode() {
            // Boxing the three fields into an array gives a hash that agrees with equals, because
            // equal fields give equal array hashes.
            return Arrays.hashCode(new Object[]{
                this.isCloseButtonVisible,
                this.isTimerVisible,
                this.countdownSeconds,
            });
        }

    }

    public final MutableLiveData<CloseButtonState> stateLiveData;
    /**
     * The same object is exposed as read-only LiveData, so observers cannot push states; only this
     * class calls setValue.
     */
    public final LiveData<CloseButtonState> closeButtonStateLiveData;

    public CountDownTimer countdownTimer;
    public @Nullable CountDownTimer periodicTimer = null;

    @NonNull public CloseButtonBehavior behavior;

    public PortalCloseButtonManager(boolean isCloseButtonVisible, boolean isTimerVisible) {
        long defaultOverlayClosureSeconds = 5L;
        CloseButtonState initialCloseButtonState = new CloseButtonState(
            isCloseButtonVisible,
            isTimerVisible,
            defaultOverlayClosureSeconds
        );
        this.stateLiveData = new MutableLiveData<>(initialCloseButtonState);
        this.closeButtonStateLiveData = this.stateLiveData;

        // A 5-second countdown starts here even when the initial flags hide the timer.
        this.countdownTimer = this.createCountdownTimer(defaultOverlayClosureSeconds).start();
        this.behavior = new CloseButtonBehavior();
    }

    @NonNull
    public CloseButtonBehavior getCloseButtonBehavior() {
        return this.behavior;
    }

    public void resetCloseButtonCountdown(long countdownSeconds) {
        // Examples: 0 shows only the cross, 10 shows only the timer, and -1 hides both.
        boolean isCloseButtonVisible = countdownSeconds == 0;
        boolean isTimerVisible = countdownSeconds > 0;

        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        // Any non-negative value stops the periodic timer, because a visible cross or countdown
        // replaces it.
        if (isCloseButtonVisible || isTimerVisible) {
            if (this.periodicTimer != null) {
                this.periodicTimer.cancel();
                this.periodicTimer = null;
            }
        }

        if (isCloseButtonVisible || isTimerVisible) {
            if (isTimerVisible) {
                this.countdownTimer = this.createCountdownTimer(countdownSeconds).start();
            }
        } else if (this.periodicTimer == null) {
            long periodMs = 6000;
            this.periodicTimer = new ClosePeriodicTimer(this, periodMs, periodMs).start();
        }

        CloseButtonState closeButtonState = new CloseButtonState(
            isCloseButtonVisible,
            isTimerVisible,
            countdownSeconds
        );
        // setValue must be called on the main thread, so this method has to be called from it.
        // Active observers receive the new state at once.
        this.stateLiveData.setValue(closeButtonState);
    }

    public void setCloseButtonBehavior(@NonNull CloseButtonBehavior behavior) {
        this.behavior = behavior;
    }

    @NonNull
    public final CloseCountdownTimer createCountdownTimer(long countdownSeconds) {
        long millisecondsInSecond = 1000;
        // Seconds become milliseconds for the timer, so 5 gives 5000. resetCloseButtonCountdown
        // calls this only for positive counts.
        long countdownMilliseconds = countdownSeconds * millisecondsInSecond;

        return new CloseCountdownTimer(this, countdownMilliseconds);
    }
}
