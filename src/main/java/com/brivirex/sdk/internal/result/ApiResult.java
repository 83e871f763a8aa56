package com.brivirex.sdk.internal.result;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The handle of one subscription. Cancelling it stops delivery to the subscriber and cancels the
 * upstream work it is linked to.
 */
public class ApiResult {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicReference<ApiResult> upstream = new AtomicReference<>();

    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            ApiResult current = upstream.getAndSet(null);
            if (current != null) {
                current.cancel();
            }
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /** Links the handle of the work this one depends on; it is cancelled with this one. */
    public void setUpstream(ApiResult handle) {
        upstream.set(handle);
        if (isCancelled()) {
            ApiResult current = upstream.getAndSet(null);
            if (current != null) {
                current.cancel();
            }
        }
    }
}
