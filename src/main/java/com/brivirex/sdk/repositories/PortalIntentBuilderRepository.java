/*
 * Keeps the context and three dependencies given at construction and passes them to a new
 * PortalIntent.Builder on each call to builder(). Callers then configure an intent without
 * gathering those dependencies themselves.
 */
package com.brivirex.sdk.repositories;

import com.brivirex.sdk.internal.store.ExperimentsConfig;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.common.GaidRepository;
import android.content.Context;
import com.brivirex.sdk.portal.PortalIntent;

/**
 * A {@link PortalIntent.Builder} factory used in the Candlestick SDK
 */
public class PortalIntentBuilderRepository {
  public final Context context;
  public final ExperimentsConfig environmentProvider;
  public final ExperimentsDependencies installationIdRepository;
  public final GaidRepository gaidRepository;

  public PortalIntentBuilderRepository(
      Context context,
      ExperimentsConfig environmentProvider,
      ExperimentsDependencies installationIdRepository,
      GaidRepository gaidRepository
  ) {
    this.context = context;
    this.environmentProvider = environmentProvider;
    this.installationIdRepository = installationIdRepository;
    this.gaidRepository = gaidRepository;
  }

  /**
   * @return a new {@link PortalIntent.Builder}
   */
  public PortalIntent.Builder builder() {
    // Each call returns a separate builder, but all builders share the same four instances held in
    // these fields.
    return new PortalIntent.Builder(context, environmentProvider, installationIdRepository, gaidRepository);
  }
}
