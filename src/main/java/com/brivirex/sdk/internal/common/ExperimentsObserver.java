package com.brivirex.sdk.internal.common;

import androidx.annotation.NonNull;

import com.brivirex.sdk.consent.ConsentFlowAvailability;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.optional.Optional;

/**
 * Reads what the experiments variants decide for the SDK: loading them at start-up and the
 * consent flow availability they give.
 */
public final class ExperimentsObserver {

    @NonNull
    public final ExperimentsVariantsManager experimentsVariantsManager;

    public ExperimentsObserver(@NonNull ExperimentsVariantsManager experimentsVariantsManager) {
        this.experimentsVariantsManager = experimentsVariantsManager;
    }

    /** Completes once the variants were fetched or their fetch failed. */
    @NonNull
    public PortalResult load() {
        return new CallAdapter<>(experimentsVariantsManager.getExperimentsVariantsSingle());
    }

    /**
     * NOT_DETERMINED while no variants are held (not loaded yet, or their fetch failed), otherwise
     * what the variants say.
     */
    @NonNull
    public ConsentFlowAvailability getConsentFlowAvailability() {
        final Optional<ExperimentsVariants> variants = experimentsVariantsManager.getExperimentsVariants();
        if (variants.isEmpty()) {
            return ConsentFlowAvailability.NOT_DETERMINED;
        }
        return variants.get().isConsentFlowAvailable()
                ? ConsentFlowAvailability.AVAILABLE
                : ConsentFlowAvailability.NOT_AVAILABLE;
    }
}
