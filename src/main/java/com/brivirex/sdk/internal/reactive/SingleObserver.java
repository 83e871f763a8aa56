package com.brivirex.sdk.internal.reactive;

import com.brivirex.sdk.internal.result.ApiResult;

/** Receives the one value or the error of a Call. */
public interface SingleObserver<T> {
    void onSubscribe(ApiResult result);

    void onSuccess(T value);

    void onError(Throwable error);
}
