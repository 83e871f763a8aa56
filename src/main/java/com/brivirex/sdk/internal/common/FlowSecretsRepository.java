package com.brivirex.sdk.internal.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.brivirex.sdk.utils.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secrets the portal keeps between its flows (one JSON object), in a private preferences file.
 * They belong to the session and are dropped with it.
 */
public final class FlowSecretsRepository {
    private static final String TAG = "FlowSecretsRepository";
    public static final String PREFERENCES_NAME = "candlestick.sdk.flow-secrets";
    private static final String SECRETS_KEY = "secrets";

    public final SharedPreferences preferences;
    public final Logger logger;
    public final JsonSerializer serializer;

    public FlowSecretsRepository(@NonNull Context context, @NonNull Logger logger, @NonNull JsonSerializer serializer) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.logger = logger;
        this.serializer = serializer;
    }

    /** A copy of the stored secrets (empty when there are none). */
    @NonNull
    public synchronized JSONObject getSecrets() {
        return serializer.deserialize(preferences.getString(SECRETS_KEY, null));
    }

    /** Merges the given secrets into the stored ones; a key set to JSONObject.NULL is removed. */
    public synchronized void putSecrets(@NonNull JSONObject secrets) {
        JSONObject stored = getSecrets();
        for (Iterator<String> keys = secrets.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = secrets.opt(key);
            if (value == null || value == JSONObject.NULL) {
                stored.remove(key);
            } else {
                try {
                    stored.put(key, value);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Bad secret '" + key + "'.", e);
                }
            }
        }
        if (!preferences.edit().putString(SECRETS_KEY, serializer.serialize(stored)).commit()) {
            logger.w(TAG, "Failed to store the flow secrets.");
        }
    }

    public synchronized void clear() {
        preferences.edit().clear().commit();
    }
}
