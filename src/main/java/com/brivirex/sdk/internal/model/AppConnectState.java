package com.brivirex.sdk.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.AppConnectStatus;

/**
 * One app connect state: the status and, when connected, the account id (the access token's
 * subject), the access token (the session) and the phone number (the refresh token's endpoint).
 */
public final class AppConnectState implements com.brivirex.sdk.AppConnectState {
    @NonNull
    public final AppConnectStatus status;
    @Nullable
    public final String accessToken;
    @Nullable
    public final String subject;
    @Nullable
    public final String endpoint;

    public AppConnectState(@NonNull SdkStateBuilder builder) {
        this.status = builder.status != null ? builder.status : AppConnectStatus.NOT_INITIALIZED;
        this.accessToken = builder.accessToken;
        this.subject = builder.subject;
        this.endpoint = builder.endpoint;
    }

    @NonNull
    @Override
    public AppConnectStatus getStatus() {
        return status;
    }

    @Nullable
    @Override
    public String getAccountId() {
        return subject;
    }

    @Nullable
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return endpoint;
    }

    /** Fields of a state to build; a status left null builds NOT_INITIALIZED. */
    public static final class SdkStateBuilder {
        public AppConnectStatus status;
        public String accessToken;
        public String subject;
        public String endpoint;
    }
}
