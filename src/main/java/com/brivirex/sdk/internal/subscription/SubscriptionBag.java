package com.brivirex.sdk.internal.subscription;

import com.brivirex.sdk.internal.result.ApiResult;

import java.util.ArrayList;
import java.util.List;

/** Holds subscriptions so they can be cancelled together. */
public final class SubscriptionBag {
    private final List<ApiResult> results = new ArrayList<>();

    public synchronized void add(ApiResult result) {
        results.add(result);
    }

    /** Cancels every held subscription; the bag can be used again afterwards. */
    public synchronized void clear() {
        for (ApiResult result : results) {
            result.cancel();
        }
        results.clear();
    }
}
