package com.brivirex.sdk.experiments;

import androidx.annotation.NonNull;

/** What the experiments API is asked for: the variants of one installation. */
public final class ExperimentsVariantsRequest {
    @NonNull private final String installationId;

    public ExperimentsVariantsRequest(@NonNull String installationId) {
        this.installationId = installationId;
    }

    @NonNull
    public String getInstallationId() {
        return installationId;
    }
}
