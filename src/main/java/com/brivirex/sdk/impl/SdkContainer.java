/*
 * Builds the SDK's object graph once, in the constructor, and exposes each shared component
 * through public final fields and getters. Before the user ID repository and every later component
 * are created, the constructor migrates stored data: legacy preferences move into the JSON
 * configuration store, and token entries move into secure preferences. Schema version 2 is then
 * recorded. The network service is created early and receives its access token manager,
 * authenticator and challenger through setters once those exist, because they depend on objects
 * built on top of it. The create...ViewModel methods build factories from the shared instances and
 * resolve view models through a ViewModelProvider scoped to the given fragment or activity. Repeat
 * calls for the same owner therefore return the stored instance.
 */
package com.brivirex.sdk.impl;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.brivirex.sdk.activities.CandlestickSdkActivity;
import com.brivirex.sdk.activities.CandlestickSdkActivityViewModel;
import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.internal.api.ApiRequestService;
import com.brivirex.sdk.internal.app.SdkAppContext;
import com.brivirex.sdk.internal.auth.AccessTokenManager;
import com.brivirex.sdk.internal.auth.AuthHeadersFactory;
import com.brivirex.sdk.internal.auth.AuthenticatorImpl;
import com.brivirex.sdk.internal.common.ActivityHelper;
import com.brivirex.sdk.internal.common.AppSetIdWrapper;
import com.brivirex.sdk.internal.common.AuthHeadersProvider;
import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.internal.common.DeeplinkParamsProvider;
import com.brivirex.sdk.internal.common.DeviceInfoRepository;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.common.ExperimentsObserver;
import com.brivirex.sdk.internal.common.FlowSecretsRepository;
import com.brivirex.sdk.internal.common.GaidRepository;
import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.common.JsonSerializer;
import com.brivirex.sdk.internal.core.AccessTokenManagerImpl;
import com.brivirex.sdk.internal.core.CrashReporter;
import com.brivirex.sdk.internal.core.FlowManager;
import com.brivirex.sdk.internal.core.RecaptchaChallenger;
import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.data.EnvironmentRepository;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.data.PortalIdentityRepository;
import com.brivirex.sdk.internal.store.StateStore;
import com.brivirex.sdk.internal.debug.DebuggerServiceConfig;
import com.brivirex.sdk.internal.debug.DeeplinksHandler;
import com.brivirex.sdk.internal.debugger.DebuggerService;
import com.brivirex.sdk.internal.deeplinks.DeeplinksManager;
import com.brivirex.sdk.internal.downloader.PortalOtaDownloader;
import com.brivirex.sdk.internal.experiments.ExperimentsRemoteStorage;
import com.brivirex.sdk.internal.initialization.Presenter;
import com.brivirex.sdk.internal.initialization.SdkInitializationManager;
import com.brivirex.sdk.internal.installer.PortalOtaInstaller;
import com.brivirex.sdk.internal.legacy.LegacyPreferencesReader;
import com.brivirex.sdk.internal.preferences.PreferencesStorage;
import com.brivirex.sdk.internal.preferences.SecurePreferencesStorage;
import com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment;
import com.brivirex.sdk.internal.tos.TosAndPrivacyPolicyManager;
import com.brivirex.sdk.internal.tos.TosAndPrivacyPolicyViewModel;
import com.brivirex.sdk.network.NetworkServiceImpl;
import com.brivirex.sdk.network.services.EventsService;
import com.brivirex.sdk.network.services.ExperimentsVariantsService;
import com.brivirex.sdk.portal.CustomTabsPresenter;
import com.brivirex.sdk.portal.FirebasePhoneAuthPortalFragment;
import com.brivirex.sdk.portal.FirebasePhoneAuthPortalService;
import com.brivirex.sdk.portal.FirebasePhoneAuthPortalViewModel;
import com.brivirex.sdk.portal.PortalCloseButtonManager;
import com.brivirex.sdk.portal.PortalFragment;
import com.brivirex.sdk.portal.PortalFragmentViewModel;
import com.brivirex.sdk.portal.RecaptchaPortalFragment;
import com.brivirex.sdk.portal.RecaptchaPortalService;
import com.brivirex.sdk.portal.RecaptchaPortalViewModel;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateLauncher;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateLauncherBaseImpl;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateLauncherLollipopImpl;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateService;
import com.brivirex.sdk.portal.otaupdate.PortalVariantRepository;
import com.brivirex.sdk.portal.otaupdate.RemotePortalVersionService;
import com.brivirex.sdk.repositories.ConfigurationRepository;
import com.brivirex.sdk.repositories.PortalIntentBuilderRepository;
import com.brivirex.sdk.repositories.PortalVersionRepository;
import com.brivirex.sdk.repositories.SdkKeyValueInternalRepository;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds one instance of each shared component, and each field is assigned once in the constructor.
 * The order of statements there is the order in which dependencies must exist, so moving a line
 * above the component it receives will not compile or will pass an unassigned field.
 */
public final class SdkContainer {
    /**
     * Initialised at declaration, so it is already set when the constructor body hands it to the
     * first repositories and to the migration.
     */
    public final Logger logger = new Logger();

    /**
     * Every component built here receives this wrapper rather than the raw Context passed to the
     * constructor.
     */
    public final @NonNull SdkAppContext context;
    public final @NonNull ConfigurationRepository configurationRepository;
    public final @NonNull EnvironmentProvider environmentRepository;
    /**
     * The migration methods below edit this store's json object directly, always inside a
     * synchronized block on its lock, with beginEdit and commit calls around the changes.
     */
    public final @NonNull ConfigurationStore jsonStorage;
    public final @NonNull SdkKeyValueInternalRepository keyValueInternalRepository;
    public final @NonNull UserIdRepositoryImpl userIdRepository;
    public final @NonNull FlowSecretsRepository flowSecretsRepository;
    /**
     * Kept as the implementation type because it is handed to the network service and to
     * AuthenticatorImpl. getAccessTokenManager exposes it only as AccessTokenManager.
     */
    public final @NonNull AccessTokenManagerImpl accessTokenManager;
    /**
     * Created after migrateDataSchema has run, from the same PreferencesStorage that the migration
     * writes the moved installation ID into.
     */
    public final @NonNull ExperimentsDependencies installationIdRepository;
    public final @NonNull GaidRepository gaidRepository;
    public final @NonNull PortalIntentBuilderRepository portalIntentBuilderRepository;
    public final @NonNull RecaptchaPortalService recaptchaPortalService;
    public final @NonNull FirebasePhoneAuthPortalService firebasePhoneAuthPortalService;
    public final @NonNull DebuggerService debuggerService;
    public final @NonNull AppConnectManagerImpl appConnectManager;
    /**
     * One instance is passed to the experiments manager, the initialization and flow managers, and
     * the portal, activity and TOS view model factories.
     */
    public final @NonNull CrashReporter eventsManager;
    public final @NonNull Presenter presenter;
    public final @NonNull SdkInitializationManager sdkInitializationManager;
    public final @NonNull PortalOtaUpdateService portalOtaUpdateService;
    /**
     * Chosen by API level in the constructor; only the pre-Lollipop implementation is given
     * portalOtaUpdateService.
     */
    public final @NonNull PortalOtaUpdateLauncher portalOtaUpdateLauncher;
    public final @NonNull DeeplinksManager deeplinksManager;
    public final @NonNull ExperimentsVariantsManager experimentsVariantsManager;
    public final @NonNull PortalVersionRepository portalVersionRepository;
    public final @NonNull PortalVariantRepository portalVariantRepository;
    public final @NonNull FlowManager flowManager;
    public final @NonNull CustomTabsPresenter customTabsPresenter;
    public final @NonNull TosAndPrivacyPolicyManager tosAndPrivacyPolicyManager;

    /**
     * Construction does disk work through the migration and may throw a RuntimeException if stored
     * JSON cannot be read. When that happens no container is produced and the schema version is
     * left unchanged.
     */
    public SdkContainer(@NonNull Context context) {
        this.context = new SdkAppContext(context);

        // Shared by the installation ID dependencies, crash reporter, portal version repository,
        // initialization manager and device info repository.
        AppStorage appStorage = new AppStorage(this.context);

        configurationRepository = new ConfigurationRepository(this.context, logger);
        environmentRepository = createEnvironmentRepository();
        // One URL source is shared by ApiRequestService, AppConnectManagerImpl, EventsService,
        // ExperimentsVariantsService and RemotePortalVersionService, so they all resolve endpoints
        // from the same environment.
        SdkApiUrls sdkApiUrls = new SdkApiUrls(environmentRepository);
        SdkBuildInfo sdkBuildInfo = new SdkBuildInfo();
        // Created without its access token manager, authenticator or challenger. Those are
        // attached later, on the setter lines further down, after the objects they need have been
        // built from this service.
        NetworkServiceImpl networkService = new NetworkServiceImpl(this.context, logger, sdkBuildInfo);
        // A single serializer instance is shared by every JSON-backed store and by the legacy
        // reader used during migration.
        JsonSerializer jsonSerializer = new JsonSerializer();
        jsonStorage = new ConfigurationStore(this.context, logger, jsonSerializer);
        keyValueInternalRepository = new SdkKeyValueInternalRepository(this.context, jsonSerializer, sdkBuildInfo);
        PreferencesStorage preferencesStorage = new PreferencesStorage(this.context, logger, jsonSerializer);
        SecurePreferencesStorage securePreferencesStorage = new SecurePreferencesStorage(this.context, logger, jsonSerializer);
        // Runs only after all four stores exist and before the user ID repository, portal identity
        // repository and other consumers are constructed. Those consumers are therefore created
        // over already-migrated data.
        migrateDataSchema(jsonSerializer, jsonStorage, keyValueInternalRepository, preferencesStorage, securePreferencesStorage);
        userIdRepository = new UserIdRepositoryImpl(jsonStorage);
        // Receives the secure preferences storage, which after migration holds the entries whose
        // keys start with the token prefix.
        PortalIdentityRepository portalIdentityRepository = new PortalIdentityRepository(logger, securePreferencesStorage, environmentRepository);
        ApiRequestService apiRequestService = new ApiRequestService(networkService, sdkApiUrls);
        flowSecretsRepository = new FlowSecretsRepository(this.context, logger, jsonSerializer);
        // The token manager needs ApiRequestService, which needs the network service. The next
        // line closes that loop by injecting the manager back into the network service.
        accessTokenManager = new AccessTokenManagerImpl(logger, apiRequestService, portalIdentityRepository, flowSecretsRepository);
        networkService.setAccessTokenManager(accessTokenManager);
        // Obtains a client from the Google Play services AppSet API; in this class it is passed
        // only to the crash reporter.
        AppSetIdWrapper appSetIdWrapper = new AppSetIdWrapper(AppSet.getClient(this.context));
        installationIdRepository = new ExperimentsDependencies(preferencesStorage, appStorage);
        gaidRepository = new GaidRepository(new AdvertisingIdClient(this.context), logger);
        portalIntentBuilderRepository = new PortalIntentBuilderRepository(this.context, environmentRepository, installationIdRepository, gaidRepository);

        recaptchaPortalService = new RecaptchaPortalService();
        firebasePhoneAuthPortalService = new FirebasePhoneAuthPortalService();

        DebuggerServiceConfig debuggerServiceConfig = new DebuggerServiceConfig(this.context);

        debuggerService = new DebuggerService(debuggerServiceConfig);

        // Local to the constructor and passed only to AppConnectManagerImpl, so no other component
        // here shares it.
        StateStore stateStore = new StateStore();
        // The authenticator is built from the user ID repository and the token manager, which is
        // why this setter comes after both exist.
        networkService.setAuthenticator(new AuthenticatorImpl(userIdRepository, accessTokenManager));
        // The challenger wraps the same RecaptchaPortalService instance that is later given to the
        // Recaptcha and Candlestick activity view model factories.
        networkService.setChallenger(new RecaptchaChallenger(recaptchaPortalService));
        appConnectManager = new AppConnectManagerImpl(networkService,
                sdkApiUrls,
                accessTokenManager,
                logger,
                stateStore,
                environmentRepository,
                jsonStorage,
                userIdRepository);

        EventsService eventsService = new EventsService(networkService, sdkApiUrls);
        ExperimentsRemoteStorage experimentsRemoteStorage = new ExperimentsRemoteStorage(environmentRepository);
        // Takes ten collaborators, including both advertising identifiers and the installation ID
        // dependencies. Everything it receives must therefore already be built at this point.
        eventsManager = new CrashReporter(environmentRepository,
                logger,
                eventsService,
                installationIdRepository,
                experimentsRemoteStorage,
                sdkBuildInfo,
                gaidRepository,
                userIdRepository,
                appSetIdWrapper,
                appStorage);

        presenter = new Presenter();

        ExperimentsVariantsService experimentsVariantsService = new ExperimentsVariantsService(sdkApiUrls, networkService);
        experimentsVariantsManager = new ExperimentsVariantsManager(logger, installationIdRepository, experimentsVariantsService, eventsManager, environmentRepository);
        RemotePortalVersionService remotePortalVersionService = new RemotePortalVersionService(networkService, sdkApiUrls);
        portalVersionRepository = new PortalVersionRepository(appStorage, installationIdRepository, sdkBuildInfo, remotePortalVersionService);
        portalVariantRepository = new PortalVariantRepository(keyValueInternalRepository);
        // Delegates to the static factory below, so the downloader and installer it needs are not
        // stored on the container.
        portalOtaUpdateService = createPortalOtaUpdateService(this.context, logger, portalVersionRepository, portalVariantRepository);

        // LOLLIPOP is API level 21. A device on API 19 takes the else branch and gets the base
        // launcher backed by portalOtaUpdateService, while API 21 and above get the Lollipop
        // launcher built from the context alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            portalOtaUpdateLauncher = new PortalOtaUpdateLauncherLollipopImpl(this.context);
        } else {
            portalOtaUpdateLauncher = new PortalOtaUpdateLauncherBaseImpl(portalOtaUpdateService);
        }

        DeeplinkParamsProvider deeplinkParamsProvider = new DeeplinkParamsProvider(logger, preferencesStorage);

        // The same observer instance is handed to both SdkInitializationManager and FlowManager,
        // so any state it keeps is shared between them.
        ExperimentsObserver experimentsObserver = new ExperimentsObserver(experimentsVariantsManager);
        sdkInitializationManager = new SdkInitializationManager(this.context,
                logger,
                appConnectManager,
                eventsManager,
                installationIdRepository,
                appStorage,
                keyValueInternalRepository,
                userIdRepository,
                experimentsVariantsManager,
                experimentsObserver);

        // Gets the PackageManager from the wrapped context together with preferences and app
        // storage.
        DeviceInfoRepository deviceInfoRepository = new DeviceInfoRepository(preferencesStorage, logger, this.context.getPackageManager(), appStorage);
        flowManager = new FlowManager(this.context,
                logger,
                sdkInitializationManager,
                experimentsVariantsManager,
                deeplinkParamsProvider,
                portalOtaUpdateLauncher,
                jsonStorage,
                appConnectManager,
                eventsManager,
                flowSecretsRepository,
                experimentsObserver,
                deviceInfoRepository);

        deeplinksManager = new DeeplinksManager(logger);

        // The handler is built from the debugger config, flow manager and installation ID
        // dependencies, so it must come after all three.
        DeeplinksHandler mainDeeplinksHandler =
                new DeeplinksHandler(debuggerServiceConfig,
                        flowManager,
                        installationIdRepository);

        // Registered at construction; this is the only handler the container adds to the manager.
        deeplinksManager.addHandler(mainDeeplinksHandler);

        customTabsPresenter = new CustomTabsPresenter();
        ActivityHelper activityHelper = new ActivityHelper(this.context, logger);
        // The activity helper is created only for this manager.
        tosAndPrivacyPolicyManager = new TosAndPrivacyPolicyManager(this.context, activityHelper);
    }

    /**
     * Returns a new EnvironmentProvider on each call; the constructor calls it once and stores the
     * result.
     */
    public static EnvironmentProvider createEnvironmentRepository() {
        return new EnvironmentProvider();
    }

    /**
     * The one downloader instance is given both to the installer and to the service, so both work
     * with the same downloader.
     */
    public static PortalOtaUpdateService createPortalOtaUpdateService(SdkAppContext context, Logger logger, PortalVersionRepository portalVersionRepository, PortalVariantRepository portalVariantRepository) {
        PortalOtaDownloader portalOtaDownloader = new PortalOtaDownloader(context);
        PortalOtaInstaller portalOtaInstaller = new PortalOtaInstaller(portalOtaDownloader);

        return new PortalOtaUpdateService(context, logger, portalOtaInstaller, portalOtaDownloader, portalVersionRepository, portalVariantRepository);
    }

    /**
     * Migrates stored configuration to data schema version 2.
     *
     * Without a stored schema version, values are moved out of the legacy preferences file.
     * Then, and from version 1, access tokens are moved from {@link ConfigurationStore} to
     * {@link SecurePreferencesStorage}.
     */
    public final void migrateDataSchema(
            JsonSerializer jsonSerializer,
            ConfigurationStore jsonStorage,
            SdkKeyValueInternalRepository keyValueInternalRepository,
            PreferencesStorage preferencesStorage,
            SecurePreferencesStorage securePreferencesStorage) {
        // Passing -1 as the default makes -1 mean that no schema version has been stored yet.
        int version = keyValueInternalRepository.getDataSchemaVersion(-1);

        // This branch covers the first run under schema tracking. Tokens imported here are then
        // moved on by the secure preferences step, as the version written below skips it later.
        if (version == -1) {
            // No schema version stored yet: migrate from the legacy preferences file.
            migrateDataSchemaFromInitialAppConfiguration(jsonSerializer, jsonStorage, keyValueInternalRepository, preferencesStorage);
            migrateDataSchemaToSecurePreferences(jsonStorage, securePreferencesStorage);
        } else {
            // Walks each version from the stored one up to 2 and applies the step for that
            // version. Stored 0 iterates over 0 and 1 and runs the secure preferences step at 1.
            // Stored 1 runs that step once. Stored 2 or higher skips the loop entirely.
            for (int targetVersion = version; targetVersion < 2; targetVersion++) {
                if (targetVersion == 1) {
                    migrateDataSchemaToSecurePreferences(jsonStorage, securePreferencesStorage);
                }
            }
        }

        // Written only after the steps return. If any step throws, this line is not reached and
        // the same migration runs again on the next construction.
        keyValueInternalRepository.setDataSchemaVersion(2);
    }

    /**
     * Moves String values whose keys start with the token prefix from the JSON store to secure
     * preferences.
     */
    private void migrateDataSchemaToSecurePreferences(ConfigurationStore jsonStorage, SecurePreferencesStorage securePreferencesStorage) {
        jsonStorage.beginEdit();

        // Copy to get rid of concurrent modification.
        Map<String, Object> copy = new HashMap<>();
        // The snapshot is taken under the store's lock. Removals below then iterate the copy, not
        // the live keys iterator, which they would invalidate.
        synchronized (jsonStorage.lock) {
            Iterator<String> keys = jsonStorage.json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    copy.put(key, jsonStorage.json.get(key));
                } catch (JSONException exception) {
                    // Wrapping the checked exception aborts the whole migration before the schema
                    // version is written.
                    throw new RuntimeException(exception);
                }
            }
        }

        for (String key : copy.keySet()) {
            // Only keys carrying this prefix move. A prefixed key whose value is not a String,
            // such as a number, stays in the JSON store unchanged.
            if (key.startsWith("com.brivirex.app.tokens.")) {
                Object value = copy.get(key);
                if (value instanceof String) {
                    String textValue = (String) value;
                    // The value is written to secure storage before it is removed from the JSON
                    // store. A failure between the two steps leaves it in both places rather than
                    // in neither.
                    securePreferencesStorage.putString(key, textValue);
                    // Each moved key gets its own edit, removal and commit, so keys already moved
                    // stay committed if a later key fails.
                    jsonStorage.beginEdit();
                    synchronized (jsonStorage.lock) {
                        jsonStorage.json.remove(key);
                    }
                    jsonStorage.commit();
                }
            }
        }
    }

    /**
     * Copies every legacy preference into the JSON store, clears the legacy file, then moves the
     * installation ID key.
     */
    private void migrateDataSchemaFromInitialAppConfiguration(
            JsonSerializer jsonSerializer,
            ConfigurationStore jsonStorage,
            SdkKeyValueInternalRepository keyValueInternalRepository,
            PreferencesStorage preferencesStorage) {
        LegacyPreferencesReader legacyReader = new LegacyPreferencesReader(context, logger, jsonSerializer);
        // Reads every stored entry at once, so later changes to the legacy file during the loop
        // are not seen.
        Map<String, ?> preferencesValues = legacyReader.getAll();

        for (String key : preferencesValues.keySet()) {
            Object value = preferencesValues.get(key);
            // Booleans go straight into the json object under the lock and are then committed, and
            // Strings go through putString. Other non-null types are only logged, and null values
            // are skipped. Neither kind is copied, so both are lost when the file is cleared
            // below.
            if (value instanceof Boolean) {
                boolean booleanValue = (Boolean) value;
                // A null key from the legacy map stops the migration with an exception before
                // anything is written for it.
                if (key == null) {
                    throw new NullPointerException("Key should be non-null.");
                }
                jsonStorage.beginEdit();
                try {
                    synchronized (jsonStorage.lock) {
                        jsonStorage.json.put(key, booleanValue);
                    }
                    jsonStorage.commit();
                } catch (JSONException exception) {
                    throw new RuntimeException(String.format("Failed to set string value '%s' for key '%s.",
                            booleanValue, key), exception);
                }
            } else if (value instanceof String) {
                jsonStorage.putString(key, (String) value);
            } else if (value != null) {
                // Uses the reader's own logger under its tag; the value is not stored anywhere.
                legacyReader.logger.w("LegacyPreferencesReader", String.format("Unexpected class '%s'.", value.getClass().getSimpleName()));
            }
        }

        // Reached only after every entry has been handled. An exception thrown in the loop skips
        // this line, so the legacy data stays in place for the next attempt.
        legacyReader.clear();

        // Move the installation ID from the key-value repository to the preferences storage.
        String oldInstallationId = keyValueInternalRepository.getString("candlestick.sdk.installation-id", null);
        if (oldInstallationId != null) {
            preferencesStorage.putString("candlestick.sdk.installation-id", oldInstallationId);
            // Overwritten with null only after the value has been written to preferences storage,
            // so the ID exists in at least one store throughout.
            keyValueInternalRepository.setString("candlestick.sdk.installation-id", null);
        }
    }

    @NonNull
    public SdkAppContext getContext() {
        return context;
    }

    @NonNull
    public ConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    /**
     * Returns the field typed as EnvironmentRepository; EnvironmentProvider must be assignable to
     * that type for this to compile.
     */
    @NonNull
    public EnvironmentRepository getEnvironmentRepository() {
        return environmentRepository;
    }

    @NonNull
    public UserIdRepositoryImpl getUserIdRepository() {
        return userIdRepository;
    }

    @NonNull
    public FlowSecretsRepository getFlowSecretsRepository() {
        return flowSecretsRepository;
    }

    /**
     * Callers receive only the AccessTokenManager interface, even though the field holds
     * AccessTokenManagerImpl.
     */
    @NonNull
    public AccessTokenManager getAccessTokenManager() {
        return accessTokenManager;
    }

    @NonNull
    public ExperimentsDependencies getInstallationIdRepository() {
        return installationIdRepository;
    }

    @NonNull
    public GaidRepository getGaidRepository() {
        return gaidRepository;
    }

    @NonNull
    public RecaptchaPortalService getRecaptchaPortalService() {
        return recaptchaPortalService;
    }

    @NonNull
    public FirebasePhoneAuthPortalService getFirebasePhoneAuthPortalService() {
        return firebasePhoneAuthPortalService;
    }

    @NonNull
    public DebuggerService getDebuggerService() {
        return debuggerService;
    }

    @NonNull
    public Logger getLogger() {
        return logger;
    }

    @NonNull
    public AppConnectManagerImpl getAppConnectManager() {
        return appConnectManager;
    }

    @NonNull
    public Presenter getPresenter() {
        return presenter;
    }

    @NonNull
    public SdkInitializationManager getSdkInitializationManager() {
        return sdkInitializationManager;
    }

    @NonNull
    public PortalOtaUpdateService getPortalOtaUpdateService() {
        return portalOtaUpdateService;
    }

    @NonNull
    public DeeplinksManager getDeeplinksManager() {
        return deeplinksManager;
    }

    @NonNull
    public PortalVersionRepository getPortalVersionRepository() {
        return portalVersionRepository;
    }

    @NonNull
    public FlowManager getFlowManager() {
        return flowManager;
    }

    @NonNull
    public CustomTabsPresenter getCustomTabsPresenter() {
        return customTabsPresenter;
    }

    /**
     * Builds the portal fragment's view model from shared container components plus a new
     * close-button manager.
     */
    @NonNull
    public PortalFragmentViewModel createPortalFragmentViewModel(@NonNull PortalFragment fragment, @NonNull PortalFragmentViewModel.Arguments arguments) {
        // A new manager is built on each call, but it only reaches a view model when the provider
        // has no stored instance for this fragment yet. Otherwise the factory is not invoked.
        PortalCloseButtonManager closeButtonManager = new PortalCloseButtonManager(true, false);
        PortalFragmentViewModel.Dependencies dependencies =
                new PortalFragmentViewModel.Dependencies(
                        logger,
                        closeButtonManager,
                        accessTokenManager,
                        eventsManager,
                        portalOtaUpdateLauncher,
                        portalVariantRepository,
                        experimentsVariantsManager,
                        flowManager,
                        jsonStorage);

        PortalFragmentViewModel.Factory factory = new PortalFragmentViewModel.Factory(arguments, dependencies);
        // Scoped to the fragment, so the view model lives as long as that fragment's
        // ViewModelStore and survives configuration changes.
        ViewModelProvider provider = new ViewModelProvider(fragment, factory);

        return provider.get(PortalFragmentViewModel.class);
    }

    @NonNull
    public RecaptchaPortalViewModel createRecaptchaPortalViewModel(@NonNull RecaptchaPortalFragment fragment, @NonNull RecaptchaPortalViewModel.Arguments arguments) {
        // The factory receives the same RecaptchaPortalService the network challenger wraps.
        RecaptchaPortalViewModel.Factory factory = new RecaptchaPortalViewModel.Factory(arguments, recaptchaPortalService);
        ViewModelProvider provider = new ViewModelProvider(fragment, factory);

        return provider.get(RecaptchaPortalViewModel.class);
    }

    @NonNull
    public FirebasePhoneAuthPortalViewModel createFirebasePhoneAuthPortalViewModel(
            @NonNull FirebasePhoneAuthPortalFragment fragment,
            @NonNull FirebasePhoneAuthPortalViewModel.Arguments arguments) {
        // The factory receives the container's single FirebasePhoneAuthPortalService, which is
        // also given to the activity view model factory.
        FirebasePhoneAuthPortalViewModel.Factory factory = new FirebasePhoneAuthPortalViewModel.Factory(arguments, firebasePhoneAuthPortalService);
        ViewModelProvider provider = new ViewModelProvider(fragment, factory);

        return provider.get(FirebasePhoneAuthPortalViewModel.class);
    }

    @NonNull
    public CandlestickSdkActivityViewModel createCandlestickSdkActivityViewModel(@NonNull CandlestickSdkActivity activity, @NonNull CandlestickSdkActivityViewModel.Arguments arguments) {
        // Unlike the other dependencies, the auth header factory and provider are built fresh on
        // every call rather than held on the container.
        AuthHeadersFactory authHeadersFactory = new AuthHeadersFactory(context, logger);
        AuthHeadersProvider authHeadersProvider = new AuthHeadersProvider(context, authHeadersFactory);

        CandlestickSdkActivityViewModel.Factory factory = new CandlestickSdkActivityViewModel.Factory(
                arguments,
                logger,
                experimentsVariantsManager,
                authHeadersProvider,
                eventsManager,
                appConnectManager,
                portalIntentBuilderRepository,
                sdkInitializationManager,
                userIdRepository,
                presenter,
                customTabsPresenter,
                recaptchaPortalService,
                firebasePhoneAuthPortalService,
                keyValueInternalRepository,
                flowManager);
        // Scoped to the activity, so fragments of that activity asking their own providers get
        // separate view models, while repeat calls with this activity get the stored one.
        ViewModelProvider provider = new ViewModelProvider(activity, factory);

        return provider.get(CandlestickSdkActivityViewModel.class);
    }

    @NonNull
    public TosAndPrivacyPolicyViewModel createTosAndPrivacyPolicyDialogFragmentViewModel(@NonNull TosAndPpDialogFragment tosAndPpDialogFragment) {
        // The TOS view model depends only on the TOS manager, the crash reporter and the
        // experiments manager.
        TosAndPrivacyPolicyViewModel.Factory.Dependencies tosAndPrivacyPolicyViewModelDependencies =
                new TosAndPrivacyPolicyViewModel.Factory.Dependencies(
                        tosAndPrivacyPolicyManager,
                        eventsManager,
                        experimentsVariantsManager);

        TosAndPrivacyPolicyViewModel.Factory tosAndPrivacyPolicyViewModelFactory =
                new TosAndPrivacyPolicyViewModel.Factory(tosAndPrivacyPolicyViewModelDependencies);

        ViewModelProvider provider = new ViewModelProvider(tosAndPpDialogFragment, tosAndPrivacyPolicyViewModelFactory);

        return provider.get(TosAndPrivacyPolicyViewModel.class);
    }
}
