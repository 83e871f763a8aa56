package com.brivirex.sdk.network.services;

import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.result.ApiResult;

/**
 * No-op implementation of {@link CallCallback}.
 */
public final class NoOpRequestCallback implements CallCallback {

  /**
   * Used where a request's outcome is not needed. The subscription, completion and errors are all dropped
   * without a trace.
   */
  @Override
  public final void onSubscribe(ApiResult result) {}

  @Override
  public final void onComplete() {}

  @Override
  public final void onError(Throwable e) {}
}
