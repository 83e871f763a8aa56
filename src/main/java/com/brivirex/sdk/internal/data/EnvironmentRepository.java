package com.brivirex.sdk.internal.data;

import com.brivirex.sdk.internal.store.ExperimentsConfig;

/**
 * The environment repository as the container exposes it.
 */
public interface EnvironmentRepository extends ExperimentsConfig {
}
