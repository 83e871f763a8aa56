package com.brivirex.sdk.internal.url;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Handles the URLs under one scheme and authority. A null result means "not mine": the caller
 * tries the next handler or lets the WebView go on.
 *
 * @param <T> what handling a URL produces
 */
public abstract class UrlHandler<T> {

    @NonNull
    public final Uri baseUri;

    protected UrlHandler(@NonNull Uri baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Scheme and authority compare without case; a missing authority equals an empty one.
     */
    public final boolean matches(@NonNull Uri uri) {
        return equalsIgnoreCase(baseUri.getScheme(), uri.getScheme())
                && equalsIgnoreCase(baseUri.getAuthority(), uri.getAuthority());
    }

    /**
     * @param sdkToken a token for handlers that need one; none of the current handlers reads it,
     *                 and the portal's web view client passes ""
     */
    @Nullable
    public final T handleUrl(@NonNull Uri uri, @NonNull String sdkToken) {
        if (!matches(uri)) {
            return null;
        }
        return handleUrlWithCorrectSchemeAndAuthority(uri, sdkToken);
    }

    @Nullable
    public abstract T handleUrlWithCorrectSchemeAndAuthority(@NonNull Uri uri, @NonNull String sdkToken);

    private static boolean equalsIgnoreCase(@Nullable String first, @Nullable String second) {
        final String a = first == null ? "" : first;
        final String b = second == null ? "" : second;
        return a.equalsIgnoreCase(b);
    }
}
