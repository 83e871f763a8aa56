package com.brivirex.sdk;

/**
 * Register it through CandlestickSdk.setListener before calling initialize.
 */
public interface CandlestickSdkListener {
    /**
     * Called when the {@link CandlestickSdk} initialization is completed and
     * the {@link CandlestickSdk} object is ready to use.
     */
    void onInitialized();
}
