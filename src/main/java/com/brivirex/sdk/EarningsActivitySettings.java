/*
 * Immutable settings that pair a required user id with a trigger name. They are built through a
 * fluent Builder whose values the constructor copies into final fields.
 */
package com.brivirex.sdk;

import androidx.annotation.NonNull;

public final class EarningsActivitySettings {

    public final String userId;
    public final String triggerName;

    public EarningsActivitySettings(final Builder builder) {
        this.userId = builder.userId;
        this.triggerName = builder.triggerName;
    }

    public static Builder builder(@NonNull final String userId){
        return new Builder(userId);
    }

    @NonNull
    public String getTriggerName() {
        return this.triggerName;
    }

    @NonNull
    public String getUserId() {
        return this.userId;
    }

    public static class Builder {

        public final String userId;
        /**
         * Left null if triggerName is never called before build.
         */
        public String triggerName;

        public Builder(@NonNull final String userId) {
                        this.userId = userId;
        }

        public EarningsActivitySettings.Builder triggerName(@NonNull final String triggerName) {
            this.triggerName = triggerName;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several settings objects.
         */
        public EarningsActivitySettings build() {
            return new EarningsActivitySettings(this);
        }
    }
}
