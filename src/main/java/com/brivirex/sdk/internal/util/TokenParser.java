package com.brivirex.sdk.internal.util;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.auth.AccessToken;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the claims of a JWT.
 */
public final class TokenParser {

    private TokenParser() {
    }

    /**
     * The token's claims (its payload part, base64url JSON). An empty token has no claims; a value
     * that is not a JWT fails with JSONException. The signature is not checked: the SDK only reads
     * its own session's claims, the API checks the signature.
     */
    @NonNull
    public static JSONObject toJson(@NonNull AccessToken token) throws JSONException {
        if (token.value == null) {
            return new JSONObject();
        }
        String[] parts = token.value.split("\\.", -1);
        if (parts.length != 3) {
            throw new JSONException("Not a JWT.");
        }
        byte[] payload;
        try {
            payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Bad JWT payload encoding.");
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }
}
