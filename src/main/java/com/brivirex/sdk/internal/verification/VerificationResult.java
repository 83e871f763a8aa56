package com.brivirex.sdk.internal.verification;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The outcome of an app verification: the payload handed to the portal, which sends it on to its
 * backend to prove which app and user the portal runs for.
 */
public final class VerificationResult {

    @NonNull
    public final JSONObject payload;

    public VerificationResult(@NonNull JSONObject payload) {
        this.payload = payload;
    }
}
