package com.brivirex.sdk.internal.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** What {@code EventsService.trackSdkInit} sends about this SDK start; fields are filled in by the caller. */
public final class SdkInitParams {
    @Nullable public String packageName;
    /** The installation id. */
    @Nullable public String deviceId;
    @Nullable public String inGameUserId;
    @Nullable public String sdkVersion;
    @NonNull public AdvertisingInfo advertisingInfo = new AdvertisingInfo(null, false);
    @Nullable public String environment;
    @Nullable public String userAccountId;
    @NonNull public AppSetIdInfo appSetIdInfo = new AppSetIdInfo(null);
    /** Whether the consent flow is available. */
    public boolean cfAvailable;
    /** The experiments (A/B) event, or null. */
    @Nullable public String abEvent;

    /** The Google advertising id (null when unavailable) and whether ad tracking is allowed. */
    public static final class AdvertisingInfo {
        @Nullable public final String gaid;
        private final boolean trackingEnabled;

        public AdvertisingInfo(@Nullable String gaid, boolean trackingEnabled) {
            this.gaid = gaid;
            this.trackingEnabled = trackingEnabled;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }

    /** The app set id, null when unavailable. */
    public static final class AppSetIdInfo {
        @Nullable public final String appSetId;

        public AppSetIdInfo(@Nullable String appSetId) {
            this.appSetId = appSetId;
        }
    }
}
