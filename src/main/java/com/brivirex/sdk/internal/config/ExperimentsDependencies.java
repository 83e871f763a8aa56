package com.brivirex.sdk.internal.config;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.preferences.PreferencesStorage;

import java.util.UUID;

/**
 * The installation id: a random UUID made on first use and kept in the preferences storage, so it
 * stays the same until the app's data is cleared.
 */
public final class ExperimentsDependencies {
    public static final String INSTALLATION_ID_KEY = "candlestick.sdk.installation-id";

    public final PreferencesStorage preferencesStorage;
    /** Emits the installation id on each subscribe (making and storing it the first time). */
    public final Call<String> installationIdCall;

    public ExperimentsDependencies(@NonNull PreferencesStorage preferencesStorage, @NonNull AppStorage appStorage) {
        this.preferencesStorage = preferencesStorage;
        this.installationIdCall = Call.fromCallable(this::getOrCreateInstallationId);
    }

    private synchronized String getOrCreateInstallationId() {
        String installationId = preferencesStorage.getString(INSTALLATION_ID_KEY);
        if (installationId == null || installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            preferencesStorage.putString(INSTALLATION_ID_KEY, installationId);
        }
        return installationId;
    }
}
