package com.brivirex.sdk.internal.common;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.utils.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising id (GAID) from Play services. Play services must not be asked on the main
 * thread, so a call there answers with the last id found; when Play services are missing, the user
 * limited ad tracking or the id is zeroed out, the answer is empty.
 */
public final class GaidRepository {
    private static final String TAG = "GaidRepository";
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    public final AdvertisingIdClient client;
    public final Logger logger;
    private boolean started;
    private volatile String lastId;
    private volatile boolean limitAdTracking;

    public GaidRepository(@NonNull AdvertisingIdClient client, @NonNull Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    @NonNull
    public Optional<String> getAdvertisingId() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            refresh();
        }
        return Optional.of(limitAdTracking ? null : lastId);
    }

    /** Whether the user limited ad tracking, as last found. */
    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    private synchronized void refresh() {
        try {
            if (!started) {
                client.start();
                started = true;
            }
            AdvertisingIdClient.Info info = client.getInfo();
            String id = info != null ? info.getId() : null;
            limitAdTracking = info != null && info.isLimitAdTrackingEnabled();
            lastId = id == null || id.isEmpty() || ZERO_ID.equals(id) ? null : id;
        } catch (Throwable e) {
            logger.d(TAG, "Advertising id unavailable: " + e);
            lastId = null;
            limitAdTracking = false;
        }
    }
}
