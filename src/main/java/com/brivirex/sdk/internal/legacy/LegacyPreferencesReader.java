package com.brivirex.sdk.internal.legacy;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.common.JsonSerializer;
import com.brivirex.sdk.utils.Logger;

import java.util.Map;

/**
 * Reads the preferences file the SDK used before its data schema was tracked, so the start-up
 * migration can move its values into the configuration store.
 */
public final class LegacyPreferencesReader {
    public static final String PREFERENCES_NAME = "com.brivirex.app.preferences";

    public final SharedPreferences preferences;
    public final Logger logger;

    public LegacyPreferencesReader(@NonNull Context context, @NonNull Logger logger, @NonNull JsonSerializer serializer) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.logger = logger;
    }

    /** Every legacy value by key (an empty map when the file does not exist). */
    @NonNull
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /** Empties the legacy file. */
    public void clear() {
        if (!preferences.edit().clear().commit()) {
            logger.w("LegacyPreferencesReader", "Failed to clear the legacy preferences.");
        }
    }
}
