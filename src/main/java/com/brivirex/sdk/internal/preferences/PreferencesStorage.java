package com.brivirex.sdk.internal.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.common.JsonSerializer;
import com.brivirex.sdk.utils.Logger;

/**
 * Plain text values in the SDK's private preferences file.
 */
public class PreferencesStorage {
    public static final String PREFERENCES_NAME = "candlestick.sdk.preferences";

    public final SharedPreferences preferences;
    public final Logger logger;

    public PreferencesStorage(@NonNull Context context, @NonNull Logger logger, @NonNull JsonSerializer serializer) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.logger = logger;
    }

    /** The value under key, or null when there is none. */
    @Nullable
    public String getString(@NonNull String key) {
        return preferences.getString(key, null);
    }

    /** Stores the value at once (commit); a null value removes the key. */
    public void putString(@NonNull String key, @Nullable String value) {
        SharedPreferences.Editor editor = value == null
                ? preferences.edit().remove(key)
                : preferences.edit().putString(key, value);
        if (!editor.commit()) {
            logger.w("PreferencesStorage", "Failed to store '" + key + "'.");
        }
    }
}
