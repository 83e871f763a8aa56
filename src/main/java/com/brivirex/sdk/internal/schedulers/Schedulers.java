package com.brivirex.sdk.internal.schedulers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The executors work is moved to: a pool for blocking I/O and the main thread. */
public final class Schedulers {
    private static final ExecutorService IO = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "candlestick-io");
        thread.setDaemon(true);
        return thread;
    });

    private Schedulers() {}

    public static Executor io() {
        return IO;
    }

    /** Posts to the main looper, also from the main thread, so work runs after what is queued. */
    public static Executor mainThread() {
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }
}
