package com.brivirex.sdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.brivirex.sdk.consent.ConsentFlowManager;
import com.brivirex.sdk.impl.CandlestickSdkImpl;

/**
 * Public entry point of the SDK, through which the managers, the presenter and the environment are
 * reached.
 */
public interface CandlestickSdk {

    /**
     * Get the singleton instance of {@link CandlestickSdk}.
     *
     * @param context Application context.
     *
     * @return Singleton instance of {@link CandlestickSdk}.
     */
    static CandlestickSdk getInstance(Context context) {
        // Delegates to the implementation's singleton, which is the same object the content
        // provider and the SDK activity get.
        return CandlestickSdkImpl.getInstance(context);
    }

    /**
     * Initialize the {@link CandlestickSdk} object. This needs to be called
     * once during app initialization. It is recommended to call this for example in the
     * onCreate method of your Application class.
     */
    void initialize(Activity activity);

    /**
     * Variant of initialize that also takes the host's user id.
     */
    void initialize(Activity activity, String userId);

    /**
     * Get the currently active {@link AppConnectManager}.
     */
    AppConnectManager getAppConnectManager();

    /**
     * Get the currently configured environment
     */
    CandlestickEnvironment getEnvironment();

    /**
     * Set the currently active environment
     */
    void setEnvironment(@NonNull CandlestickEnvironment environment);

    /**
     * Get the currently active {@link Presenter}, the presenter is to be used
     * for showing the candlestick portal
     */
    Presenter getPresenter();

    /**
     * Get the currently active {@link ConsentFlowManager}.
     */
     ConsentFlowManager getConsentFlowManager();

    /**
     * Sets listener for the candlestick SDK. Recommended to set this immediately
     * until onInitialized callback arrives.
     *
     * @param candlestickSdkListener Listener for the SDK.
     */
    void setListener(CandlestickSdkListener candlestickSdkListener);

    /**
     * Replaces the SDK configuration, such as the minimum log level built through
     * SdkConfiguration.builder().
     */
    void setConfiguration(@NonNull SdkConfiguration candlestickSdkConfiguration);
    /**
     * Handle candlestick deeplinks. Should be called with all indirect deeplinks from the app
     * onStart and onResume to make sure to catch all deeplinks.
     *
     * @param url The url to handle
     * @param activity The current activity
     *
     * @return True if this was a candlestick deeplink, false otherwise. Note that a return
     * value of false does not necessarily mean this was an invalid candlestick deeplink, it could
     * also just be valid, but not a candlestick deeplink.
     */
    boolean handleDeeplink(@NonNull final String url, @NonNull final Activity activity);
}
