package com.brivirex.sdk.internal.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.auth.AuthHeadersFactory;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.session.SessionManager;
import com.brivirex.sdk.internal.verification.VerificationResult;

import org.json.JSONObject;

import java.util.Map;

/**
 * Verifies the app with the headers the factory builds: the verification payload is those headers
 * as a JSON object, made off the main thread (reading the package signature can take a while).
 */
public final class AuthHeadersProvider implements SessionManager {

    @NonNull
    public final AuthHeadersFactory authHeadersFactory;

    public AuthHeadersProvider(@NonNull Context context, @NonNull AuthHeadersFactory authHeadersFactory) {
        this.authHeadersFactory = authHeadersFactory;
    }

    @Override
    public Call<VerificationResult> verify(@Nullable String userId) {
        return Call.fromCallable(() -> {
            final Map<String, String> headers = authHeadersFactory.create(userId);
            return new VerificationResult(new JSONObject(headers));
        }).subscribeOn(Schedulers.io());
    }
}
