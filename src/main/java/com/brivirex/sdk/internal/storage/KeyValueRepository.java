/*
 * Wraps one SharedPreferences file with typed getters and setters. Every setter uses apply, so
 * later reads see the change at once, while the disk write runs in the background and a failure
 * there is not reported.
 */
package com.brivirex.sdk.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.internal.common.JsonSerializer;

/**
 * Typed values in the SDK's private SharedPreferences file, named with
 * {@link BuildConfig#KEY_VALUE_REPOSITORY_NAME_SUFFIX}. SharedPreferences keeps the value types
 * itself, so the serializer every store receives is not used here.
 */
public class KeyValueRepository {
    public static final String PREFERENCES_NAME = "candlestick.sdk.key-value-repository";

    public final SharedPreferences preferences;

    /**
     * The file name is the fixed prefix plus a build-time suffix, so builds with different
     * suffixes keep separate files.
     */
    public KeyValueRepository(@NonNull Context context, @NonNull JsonSerializer serializer) {
        this.preferences = context.getSharedPreferences(
                PREFERENCES_NAME + BuildConfig.KEY_VALUE_REPOSITORY_NAME_SUFFIX, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        // The default is returned only when the key is absent. A key stored with another type
        // makes SharedPreferences throw ClassCastException.
        return preferences.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void setString(@NonNull String key, @Nullable String value) {
        if (value == null) {
            // Removing a key makes the getters return their defaults again.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(@NonNull String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInteger(@NonNull String key, int defaultValue) {
        // As with the other getters, a key stored as another type throws instead of returning the
        // default.
        return preferences.getInt(key, defaultValue);
    }

    public void setInteger(@NonNull String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
