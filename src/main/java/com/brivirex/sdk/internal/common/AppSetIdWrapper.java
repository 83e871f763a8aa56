package com.brivirex.sdk.internal.common;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.optional.Optional;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * The app set id from Play services. Off the main thread the lookup waits up to
 * {@link #TIMEOUT_MS}; on the main thread only an id already found is returned.
 */
public final class AppSetIdWrapper {
    public static final long TIMEOUT_MS = 2000L;

    public final AppSetIdClient client;
    private volatile String appSetId;

    public AppSetIdWrapper(@NonNull AppSetIdClient client) {
        this.client = client;
    }

    @NonNull
    public Optional<String> getAppSetId() {
        if (appSetId == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                AppSetIdInfo info = Tasks.await(client.getAppSetIdInfo(), TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (info != null && info.getId() != null && !info.getId().isEmpty()) {
                    appSetId = info.getId();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                // Play services are missing or did not answer in time: no app set id.
            }
        }
        return Optional.of(appSetId);
    }
}
