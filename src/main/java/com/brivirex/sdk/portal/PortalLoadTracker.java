package com.brivirex.sdk.portal;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

/**
 * Decides which portal URI to load: the remote one first when it is allowed, the embedded one
 * when the remote one fails or, with the embedded timeout on, does not finish in time. Every
 * decision is a {@link PortalLoadEvent} on {@link #loadEvents}. Used on the main thread.
 */
public final class PortalLoadTracker {

    /**
     * How long a remote load may take before the embedded portal replaces it, when the embedded
     * timeout applies.
     */
    public static final long EMBEDDED_PORTAL_TIMEOUT_MS = 10_000L;

    /** A portal URI to load. */
    public abstract static class PortalLoadEvent {
        @Nullable
        public final Uri uri;

        PortalLoadEvent(@Nullable Uri uri) {
            this.uri = uri;
        }
    }

    /** The remote portal is to be loaded. */
    public static final class PortalLoadedRemotely extends PortalLoadEvent {
        public PortalLoadedRemotely(@Nullable Uri uri) {
            super(uri);
        }
    }

    /** The embedded (or downloaded) portal is to be loaded. */
    public static final class PortalLoadedLocally extends PortalLoadEvent {
        public PortalLoadedLocally(@Nullable Uri uri) {
            super(uri);
        }
    }

    /**
     * Falls back to the embedded portal when it fires while {@link #active}, which the ViewModel
     * keeps equal to "still loading".
     */
    public final class PortalLoadTimeout implements Runnable {
        public volatile boolean active = true;

        @Override
        public void run() {
            if (active && !loaded) {
                fallBackToEmbedded();
            }
        }
    }

    @Nullable
    public final Uri embeddedPortalUri;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MutableLiveData<PortalLoadEvent> loadEvents = new MutableLiveData<>();
    @Nullable
    public PortalLoadTimeout loadTimeout;

    private boolean loaded = false;

    public PortalLoadTracker(@Nullable PortalIntent.PortalType portalType,
                             boolean shouldApplyEmbeddedTimeout,
                             @Nullable Uri remotePortalUri,
                             @Nullable Uri embeddedPortalUri,
                             boolean isRemotePortalAllowed) {
        this.embeddedPortalUri = embeddedPortalUri;

        // Portals without an embedded copy (reCAPTCHA, phone auth) always load remotely.
        final boolean loadRemotely = remotePortalUri != null && (isRemotePortalAllowed || embeddedPortalUri == null);
        if (loadRemotely) {
            emit(new PortalLoadedRemotely(remotePortalUri));
            if (shouldApplyEmbeddedTimeout && embeddedPortalUri != null) {
                loadTimeout = new PortalLoadTimeout();
                handler.postDelayed(loadTimeout, EMBEDDED_PORTAL_TIMEOUT_MS);
            }
        } else {
            emit(new PortalLoadedLocally(embeddedPortalUri));
        }
    }

    /** True once a portal page finished loading. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A portal page finished loading: the timeout no longer applies (the ViewModel's loading
     * observer removes it once loading has ended).
     */
    public void markLoaded() {
        loaded = true;
    }

    /**
     * Replaces a failing remote load with the embedded portal. Returns false when there is nothing
     * to fall back to: the embedded portal is already the one loading, or there is none.
     */
    public boolean fallBackToEmbedded() {
        final PortalLoadEvent current = loadEvents.getValue();
        if (!(current instanceof PortalLoadedRemotely) || embeddedPortalUri == null) {
            return false;
        }
        reset();
        emit(new PortalLoadedLocally(embeddedPortalUri));
        return true;
    }

    /** Stops a pending timeout; also run when the ViewModel is cleared. */
    public void reset() {
        final PortalLoadTimeout timeout = loadTimeout;
        if (timeout != null) {
            timeout.active = false;
            handler.removeCallbacks(timeout);
        }
    }

    private void emit(PortalLoadEvent event) {
        loadEvents.setValue(event);
    }
}
