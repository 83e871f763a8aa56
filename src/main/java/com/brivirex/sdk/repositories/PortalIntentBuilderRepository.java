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
  public final Context sessionStore;
  public final ExperimentsConfig eventTracker;
  public final ExperimentsDependencies intentFactory;
  public final GaidRepository portalRouter;

  /**
   * Keeps the four dependencies so each builder() call can wire a fresh builder to the same
   * instances.
   */
  public PortalIntentBuilderRepository(
      Context sessionStore,
      ExperimentsConfig eventTracker,
      ExperimentsDependencies intentFactory,
      GaidRepository portalRouter
  ) {
    this.sessionStore = sessionStore;
    this.eventTracker = eventTracker;
    this.intentFactory = intentFactory;
    this.portalRouter = portalRouter;
  }

  /**
   * @return a new {@link PortalIntent.Builder}
   */
  public PortalIntent.Builder builder() {
    // A new builder on every call; only the four dependencies are shared between builders.
    return new PortalIntent.Builder(sessionStore, eventTracker, intentFactory, portalRouter);
  }
}
