package com.brivirex.sdk.portal;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.internal.async.PortalResult;

import java.util.HashMap;

/**
 * This class is a service whose function is to participate in the work that is involved to show
 * the Firebase phone auth portal to the user.
 *
 * When someone wants to show the portal then they approach this entity and start it through the
 * {@link FirebasePhoneAuthPortalService#startPortal(String, String)} method.
 */
public class FirebasePhoneAuthPortalService {

    public interface Listener {

        /**
         * Called when the Firebase phone auth portal should be shown.
         * */
        void onShowFirebasePhoneAuth(
            @NonNull String authNonceHash,
            @NonNull String phoneNumber
        );
    }

    public Listener listener;

    // Pending authentications, keyed by their auth nonce hash.
    public final HashMap<String, AuthCompletion> pendingAuths = new HashMap<>();

    /**
     * Completes the pending authentication once. An unknown hash, or one already finished, is
     * ignored, so repeated calls do nothing.
     */
    public void notifyAuthenticationFinished(@NonNull String authNonceHash) {
        AuthCompletion completion;
        synchronized (pendingAuths) {
            // Only the removal is locked. complete() runs outside the lock.
            completion = pendingAuths.remove(authNonceHash);
        }

        if (completion == null) {
            return;
        }
        completion.complete();
    }

    /**
     * Sets the listener that is asked to show the Firebase phone auth portal.
     * */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public @NonNull PortalResult startPortal(@NonNull String authNonceHash, @NonNull String phoneNumber) {
        AuthCompletion completion = new AuthCompletion();
        synchronized (pendingAuths) {
            // Starting again with the same hash replaces the earlier completion, which this class
            // then never completes.
            pendingAuths.put(authNonceHash, completion);
        }

        // With no listener nothing is shown, but the completion still stays pending until
        // notifyAuthenticationFinished.
        if (listener != null) {
            listener.onShowFirebasePhoneAuth(authNonceHash, phoneNumber);
        }

        return completion;
    }
}
