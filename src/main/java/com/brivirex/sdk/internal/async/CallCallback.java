package com.brivirex.sdk.internal.async;

import com.brivirex.sdk.internal.result.ApiResult;

/** Receives the completion or the error of a PortalResult. */
public interface CallCallback {
    void onSubscribe(ApiResult result);

    void onComplete();

    void onError(Throwable error);
}
