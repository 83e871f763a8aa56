package com.brivirex.sdk.experiments;

import androidx.annotation.NonNull;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.core.CrashReporter;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.network.services.ExperimentsVariantsService;
import com.brivirex.sdk.utils.Logger;

/**
 * Fetches the experiments variants of this installation and keeps them, in the events manager's
 * {@link com.brivirex.sdk.internal.experiments.ExperimentsRemoteStorage}, for the environment they
 * were fetched in. A failed fetch yields an empty value and is tried again on the next request.
 */
public final class ExperimentsVariantsManager {

    private static final String TAG = "ExperimentsVariantsManager";

    @NonNull public final Logger logger;
    @NonNull public final ExperimentsDependencies installationIdRepository;
    @NonNull public final ExperimentsVariantsService experimentsVariantsService;
    @NonNull public final CrashReporter eventsManager;
    @NonNull public final EnvironmentProvider environmentRepository;

    public ExperimentsVariantsManager(@NonNull Logger logger,
                                      @NonNull ExperimentsDependencies installationIdRepository,
                                      @NonNull ExperimentsVariantsService experimentsVariantsService,
                                      @NonNull CrashReporter eventsManager,
                                      @NonNull EnvironmentProvider environmentRepository) {
        this.logger = logger;
        this.installationIdRepository = installationIdRepository;
        this.experimentsVariantsService = experimentsVariantsService;
        this.eventsManager = eventsManager;
        this.environmentRepository = environmentRepository;
    }

    /** The variants of the current environment, empty while none were fetched. */
    @NonNull
    public Optional<ExperimentsVariants> getExperimentsVariants() {
        return eventsManager.experimentsRemoteStorage.get();
    }

    /**
     * A call that gives the variants of the current environment: the ones held, or else fetched
     * from the API. It never fails: a failed fetch gives an empty value.
     */
    @NonNull
    public Call<Optional<ExperimentsVariants>> getExperimentsVariantsSingle() {
        return Call.<Optional<ExperimentsVariants>>create(observer -> {
            final Optional<ExperimentsVariants> held = getExperimentsVariants();
            if (held.isPresent()) {
                observer.onSuccess(held);
                return;
            }
            final CandlestickEnvironment environment = environmentRepository.getEnvironment();
            installationIdRepository.installationIdCall
                    .flatMap(installationId -> experimentsVariantsService
                            .getVariants(new ExperimentsVariantsRequest(installationId)))
                    .subscribe(response -> {
                        final ExperimentsVariants fetched = response.getVariants();
                        store(environment, fetched);
                        observer.onSuccess(Optional.of(fetched));
                    }, error -> {
                        logger.w(TAG, "Failed to fetch experiments variants.", error);
                        observer.onSuccess(Optional.of(null));
                    });
        }).subscribeOn(Schedulers.io());
    }

    private void store(@NonNull CandlestickEnvironment environment, @NonNull ExperimentsVariants fetched) {
        eventsManager.experimentsRemoteStorage.put(environment, fetched);
        logger.d(TAG, "Experiments variants loaded for " + environment + ".");
    }
}
