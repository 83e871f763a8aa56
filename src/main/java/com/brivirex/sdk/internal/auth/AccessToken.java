package com.brivirex.sdk.internal.auth;

import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.util.TokenParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session token: a JWT, or nothing for {@code new AccessToken()}.
 */
public final class AccessToken {
    /** The JWT text; null for an empty token. */
    @Nullable
    public final String value;

    public AccessToken() {
        this(null);
    }

    public AccessToken(@Nullable String value) {
        this.value = value == null || value.isEmpty() ? null : value;
    }

    /**
     * True when the token is present, its claims can be read and it has not expired (its
     * {@code exp} claim, in seconds, is in the future; a token without one does not expire).
     */
    public boolean isValid() {
        if (value == null) {
            return false;
        }
        try {
            JSONObject claims = TokenParser.toJson(this);
            if (!claims.has("exp")) {
                return true;
            }
            return claims.getLong("exp") * 1000L > System.currentTimeMillis();
        } catch (JSONException | RuntimeException e) {
            return false;
        }
    }
}
