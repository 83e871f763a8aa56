/*
 * Subclass of ApiConfig that only passes the given ExperimentsConfig to the parent constructor.
 */
package com.brivirex.sdk.impl;

import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.store.ExperimentsConfig;

public class SdkApiUrls extends ApiConfig {

    public SdkApiUrls(ExperimentsConfig experimentsConfig) {
        super(experimentsConfig);
    }

}
