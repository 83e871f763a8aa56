/*
 * Carries a target Intent between activities as a single Parcelable extra. fromIntent reads it
 * back into settings and toIntentExtras writes it, so the two form a round trip over
 * EXTRA_TARGET_INTENT.
 */
package com.brivirex.sdk.portal;

import android.content.Intent;

import androidx.annotation.Nullable;

public final class PresenterActivitySettings {
    public static final String EXTRA_TARGET_INTENT = "com.brivirex.presenter-activity.target-intent";

    public final Intent targetIntent;

    public PresenterActivitySettings(Builder builder) {
        this.targetIntent = Builder.targetIntentOf(builder);
    }

    @Nullable
    public Intent getTargetIntent() {
        return targetIntent;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Throws IllegalArgumentException for a null intent, while an intent without the extra yields
     * settings whose target is null.
     */
    public static PresenterActivitySettings fromIntent(@Nullable Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("No intent specified");
        }
        final Intent targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
        return builder().targetIntent(targetIntent).build();
    }

    public void toIntentExtras(@Nullable Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("No target intent specified");
        }

        // Overwrites any earlier value under the same key, and a null target is written as null.
        intent.putExtra(EXTRA_TARGET_INTENT, getTargetIntent());
    }

    public static class Builder {
        public Intent intent;

        @Nullable
        public static Intent targetIntentOf(Builder builder) {
            return builder.intent;
        }

        public Builder targetIntent(@Nullable Intent intent) {
            this.intent = intent;
            return this;
        }

        public PresenterActivitySettings build() {
            return new PresenterActivitySettings(this);
        }
    }
}
