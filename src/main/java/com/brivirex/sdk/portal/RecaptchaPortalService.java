/*
 * Tracks one pending completion per reCAPTCHA challenge id. showRecaptcha registers the
 * completion, tells the listener to show the challenge and returns it, and notifyChallengeFinished
 * later removes and completes it.
 */
package com.brivirex.sdk.portal;

import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.completion.AuthCompletion;

import java.util.HashMap;

/** reCAPTCHA portal service. */
public class RecaptchaPortalService {

    public interface Listener {

        void onShowRecaptcha(String challengeId);
    }

    public final HashMap<String, AuthCompletion> pendingChallenges = new HashMap<>();
    public Listener listener;

    public void notifyChallengeFinished(String challengeId) {
        final AuthCompletion completion;
        synchronized (pendingChallenges) {
            // An unknown or already finished id finds nothing and returns early; complete() runs
            // outside the lock.
            completion = pendingChallenges.remove(challengeId);
        }
        if (completion == null) {
            return;
        }
        completion.complete();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public PortalResult showRecaptcha(String challengeId) {
        final AuthCompletion completion = new AuthCompletion();
        synchronized (pendingChallenges) {
            // A repeated id replaces the earlier completion, which this class then never
            // completes.
            pendingChallenges.put(challengeId, completion);
        }
        // Read once so the null check and the call see the same listener; without a listener the
        // completion is still registered and returned.
        final Listener listener = this.listener;
        if (listener != null) {
            listener.onShowRecaptcha(challengeId);
        }
        return completion;
    }
}
