package com.brivirex.sdk.internal.session;

import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.verification.VerificationResult;

/**
 * Verifies the app before a portal is shown to a user who is not connected yet. The portal gets
 * the result as its app verification payload.
 */
public interface SessionManager {

    /**
     * Cold: the verification runs on each subscribe.
     */
    Call<VerificationResult> verify(@Nullable String userId);
}
