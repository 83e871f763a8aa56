/*
 * Holds the SDK singleton and wires its parts together. The constructor tries to install the
 * Google Play services security provider through reflection, then builds an SdkContainer and
 * caches the managers and repositories it returns. Public methods mostly delegate to those parts:
 * initialization runs the initialization manager and hands the activity to the flow manager, deep
 * links go to the deeplinks manager's handlers in order, and environment changes are pushed into
 * the environment provider's subject. getInstance creates a single instance lazily from the
 * application context, using double-checked locking on a volatile field.
 */
package com.brivirex.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brivirex.sdk.CandlestickEnvironment;
import com.brivirex.sdk.CandlestickSdk;
import com.brivirex.sdk.CandlestickSdkListener;
import com.brivirex.sdk.SdkConfiguration;
import com.brivirex.sdk.consent.ConsentFlowManager;
import com.brivirex.sdk.internal.config.EnvironmentProvider;
import com.brivirex.sdk.internal.deeplinks.DeeplinkHandler;
import com.brivirex.sdk.internal.deeplinks.DeeplinksManager;
import com.brivirex.sdk.internal.core.FlowManager;
import com.brivirex.sdk.internal.initialization.Presenter;
import com.brivirex.sdk.internal.store.ExperimentsConfig;
import com.brivirex.sdk.internal.app.SdkAppContext;
import com.brivirex.sdk.repositories.ConfigurationRepository;
import com.brivirex.sdk.repositories.PortalVersionRepository;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;
import com.brivirex.sdk.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public final class CandlestickSdkImpl implements CandlestickSdk {

    public final SdkContainer sdkContainer;
    public final ConfigurationRepository configurationRepository;
    public final ExperimentsConfig environmentRepository;
    public final AppConnectManagerImpl appConnectManager;
    public final DeeplinksManager deeplinksManager;
    public final Presenter presenter;
    public final PortalVersionRepository portalVersionRepository;
    public final UserIdRepositoryImpl userIdRepository;
    public final com.brivirex.sdk.internal.initialization.SdkInitializationManager sdkInitializationManager;
    public final Logger logger;

    /**
     * volatile so the unlocked first check in getInstance never sees a partly constructed
     * instance.
     */
    public static volatile CandlestickSdkImpl instance;
    public static final Object instanceLock = new Object();

    public CandlestickSdkImpl(SdkAppContext context) {
        try {
            // Any failure, such as Play services being absent or a reflective error, is logged as
            // a warning and construction continues.
            installSecurityProvider(context);
        } catch (Throwable thr) {
            Log.w("CandlestickSdk", "Failed to install GMS security provider.", thr);
        }
        // Each component is fetched from the container once, so these fields keep the objects the
        // container returned at construction.
        sdkContainer = new SdkContainer(context);
        logger = sdkContainer.getLogger();
        environmentRepository = sdkContainer.getEnvironmentRepository();
        configurationRepository = sdkContainer.getConfigurationRepository();
        appConnectManager = sdkContainer.getAppConnectManager();
        deeplinksManager = sdkContainer.getDeeplinksManager();
        presenter = sdkContainer.getPresenter();
        sdkInitializationManager = sdkContainer.getSdkInitializationManager();
        portalVersionRepository = sdkContainer.getPortalVersionRepository();
        userIdRepository = sdkContainer.getUserIdRepository();
    }

    /**
     * Reflection avoids a compile-time dependency on Play services. Class.forName throws
     * ClassNotFoundException when the library is absent, and exceptions thrown inside
     * installIfNeeded arrive wrapped in InvocationTargetException.
     */
    public static void installSecurityProvider(Context context)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        final Class<?> providerInstall = Class.forName("com.google.android.gms.security.ProviderInstaller");
        final java.lang.reflect.Method method =
                providerInstall.getMethod("installIfNeeded", Context.class);
        // Null receiver because installIfNeeded is invoked as a static method.
        method.invoke(null, context);
    }

    @Override
    public ConsentFlowManager getConsentFlowManager() {
        // The consent flow manager is the container's FlowManager, the same object initialize
        // gives the activity to.
        return sdkContainer.getFlowManager();
    }

    public SdkContainer getContainer() {
        return sdkContainer;
    }

    @Override
    public CandlestickEnvironment getEnvironment() {
        return environmentRepository.getEnvironment();
    }

    public Logger getLogger() {
        return logger;
    }

    public PortalVersionRepository getPortalVersionRepository() {
        return portalVersionRepository;
    }

    /**
     * A string that fails isValidString returns false without being parsed. Handlers are tried in
     * list order and the first that returns true wins. A handler that throws is logged and ends
     * the loop. Example: with handlers A then B, if A throws, the result is false even if B could
     * have handled the link.
     */
    @Override
    public boolean handleDeeplink(String url, Activity activity) {
        DeeplinksManager manager = this.deeplinksManager;
        if (StringUtils.isValidString(url)) {
            Uri uri = Uri.parse(url);
            manager.logger.d("DeeplinksManager", "Handling '" + uri + "'...");
            for (DeeplinkHandler handler : manager.handlers) {
                try {
                    if (handler.handle(uri, activity)) {
                        manager.logger.d("DeeplinksManager", "Handler " + handler + " handled '" + uri + "'");
                        return true;
                    }
                } catch (Throwable e) {
                    manager.logger.e("DeeplinksManager", "Handler " + handler + " failed to handle '" + uri + "'", e);
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void initialize(Activity activity) {
        // The activity is held through a WeakReference, so the flow manager does not keep it
        // alive.
        sdkInitializationManager.initialize(this);
        FlowManager flowManager = sdkContainer.getFlowManager();
        flowManager.setActivity(new WeakReference<>(activity));
    }

    @Override
    public void initialize(Activity activity, String userId) {
        // A null id is rejected before anything is stored. A non-null id is saved as the external
        // user id, and then the single-argument initialize runs.
        if (userId == null) {
            throw new NullPointerException("Please provide non-null uer id.");
        }
        userIdRepository.setExternalUserId(userId);
        initialize(activity);
    }

    @Override
    public void setConfiguration(SdkConfiguration configuration) {
        configurationRepository.setConfiguration(configuration);
    }

    @Override
    public void setEnvironment(CandlestickEnvironment environment) {
        ((EnvironmentProvider) environmentRepository).environmentSubject.onNext(environment);
        Logger.userInfo("EnvironmentRepository", "====== Environment updated to '" + environment + "' ====== ");
    }

    @Override
    public void setListener(CandlestickSdkListener listener) {
        // Replaces any earlier callback. A null listener still installs a callback, one that does
        // nothing.
        sdkInitializationManager.initializedCallback = () -> {
            if (listener != null) {
                listener.onInitialized();
            }
        };
    }

    @Override
    public AppConnectManagerImpl getAppConnectManager() {
        return appConnectManager;
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    /**
     * A null context throws at once. Only the application context is kept, and on later calls the
     * context argument is ignored and the existing instance is returned.
     */
    public static CandlestickSdkImpl getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("No context specified.");
        }
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    SdkAppContext appContext = new SdkAppContext(context.getApplicationContext());
                    instance = new CandlestickSdkImpl(appContext);
                }
            }
        }

        return instance;
    }
}
