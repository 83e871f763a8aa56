package com.brivirex.sdk.internal.auth;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.auth.AccessToken;

/**
 * Told when the session's access token changes (stored by the portal or refreshed).
 */
public interface AccessTokenListener {

    void onAccessTokenUpdated(@NonNull AccessToken accessToken);
}
