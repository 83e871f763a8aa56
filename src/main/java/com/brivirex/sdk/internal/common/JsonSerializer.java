package com.brivirex.sdk.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON objects the SDK stores into text and back. Handed to every store.
 */
public final class JsonSerializer {

    @NonNull
    public String serialize(@NonNull JSONObject json) {
        return json.toString();
    }

    /**
     * Text that is null, empty or not a JSON object reads as an empty object.
     */
    @NonNull
    public JSONObject deserialize(@Nullable String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
