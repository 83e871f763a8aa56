package com.brivirex.sdk.internal.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** An Adjust event as {@code EventsService.trackAdjustEvent} posts it; fields are filled in by the caller. */
public final class AdjustEvent {
    /** Adjust event token; the last segment of the event path. */
    @NonNull public final String adjustId;
    /** Extra body fields; the fixed fields EventsService writes win over keys of the same name. */
    @NonNull public final Map<String, String> callbackParams = new HashMap<>();
    @Nullable public String inGameUserId;
    @Nullable public String packageName;
    /** The id the API gave the SDK init event of this run. */
    @Nullable public String initId;
    @Nullable public String environment;
    @Nullable public String apiEnvironment;

    public AdjustEvent(@NonNull String adjustId) {
        this.adjustId = adjustId;
    }
}
