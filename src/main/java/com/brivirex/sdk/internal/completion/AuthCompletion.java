/*
 * Observers are held in an array inside an AtomicReference and replaced copy-on-write with
 * compare-and-set, so subscribing, cancelling and terminating can run on different threads without
 * locks. complete and onError swap in the TERMINATED marker and signal every observer that was in
 * the old array. Later subscribers see the marker and get the stored outcome at once.
 */
package com.brivirex.sdk.internal.completion;

import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A completion that is signalled from outside. It terminates once, with completion or an error,
 * and replays that to observers that come later.
 */
public final class AuthCompletion extends PortalResult {
    /**
     * Compared by identity: both it and NONE are empty arrays, so only the reference tells them
     * apart.
     */
    public static final CallCallback[] TERMINATED = new CallCallback[0];
    private static final CallCallback[] NONE = new CallCallback[0];

    public final AtomicReference<CallCallback[]> observers = new AtomicReference<>(NONE);
    public volatile Throwable error;

    public static AuthCompletion create() {
        return new AuthCompletion();
    }

    public void complete() {
        for (CallCallback observer : terminate()) {
            observer.onComplete();
        }
    }

    public void onError(Throwable error) {
        // After termination a later error is dropped and the stored outcome stays as it was.
        if (observers.get() == TERMINATED) {
            return;
        }
        // Written before the swap, so a subscriber that sees TERMINATED finds the volatile error
        // already set.
        this.error = error;
        for (CallCallback observer : terminate()) {
            observer.onError(error);
        }
    }

    private CallCallback[] terminate() {
        CallCallback[] current = observers.getAndSet(TERMINATED);
        // Only the first terminate gets the real observers; later calls get an empty array, so
        // each observer is signalled at most once.
        return current == TERMINATED ? NONE : current;
    }

    @Override
    protected void subscribeActual(CallCallback observer) {
        // Cancelling this handle removes the observer, so termination will not signal it.
        ApiResult handle = new ApiResult() {
            @Override
            public void cancel() {
                super.cancel();
                remove(observer);
            }
        };
        observer.onSubscribe(handle);
        // CAS loop: if another thread replaced the array since it was read, retry with the new
        // one; for example, [a] plus b becomes [a, b].
        while (true) {
            CallCallback[] current = observers.get();
            if (current == TERMINATED) {
                if (error != null) {
                    observer.onError(error);
                } else {
                    observer.onComplete();
                }
                return;
            }
            CallCallback[] next = Arrays.copyOf(current, current.length + 1);
            next[current.length] = observer;
            if (observers.compareAndSet(current, next)) {
                return;
            }
        }
    }

    private void remove(CallCallback observer) {
        while (true) {
            CallCallback[] current = observers.get();
            int index = Arrays.asList(current).indexOf(observer);
            // Nothing to remove once terminated, or when the observer is no longer in the array.
            if (current == TERMINATED || index < 0) {
                return;
            }
            CallCallback[] next = new CallCallback[current.length - 1];
            System.arraycopy(current, 0, next, 0, index);
            // Copies the part after the index: removing index 1 from [a, b, c] gives [a, c].
            System.arraycopy(current, index + 1, next, index, next.length - index);
            if (observers.compareAndSet(current, next)) {
                return;
            }
        }
    }
}
