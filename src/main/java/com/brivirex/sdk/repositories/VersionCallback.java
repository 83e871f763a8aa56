/*
 * Receives one result from a single-value source and passes it on. A success is cast to String and
 * given to successConsumer, and an error is given to errorConsumer.
 */
package com.brivirex.sdk.repositories;

import androidx.core.util.Consumer;

import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.reactive.SingleObserver;

/**
 * Forwards the result of a remote version lookup to the given consumers.
 */

public final class VersionCallback implements SingleObserver {
  public final Consumer successConsumer;
  public final Consumer errorConsumer;

  public VersionCallback(Consumer successConsumer, Consumer errorConsumer) {
    this.successConsumer = successConsumer;
    this.errorConsumer = errorConsumer;
  }

  @Override
  public final void onError(Throwable error) {
    this.errorConsumer.accept(error);
  }

  @Override
  public final void onSuccess(Object result) {
    // Throws ClassCastException if the source emits anything other than a String.
    String version = (String) result;
    this.successConsumer.accept(version);
  }

  /**
   * The subscription handle is ignored, so this callback cannot cancel the call.
   */
  @Override
  public final void onSubscribe(ApiResult source) {
  }
}
