/*
 * Handles URLs under the SDK's native scheme. The base class is built with baseUri, and this
 * handler matches the path of each URL it receives against a UriMatcher. Only the close-portal
 * path is recognised: it logs and asks PortalDismissManager to dismiss with the reason
 * "native_handler".
 */
package com.brivirex.sdk.portal;

import android.content.UriMatcher;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.url.UrlHandler;

/** A UrlHandler that handles the native URLs, such as the one that closes the portal.
 */
public class NativeUrlHandler extends UrlHandler<Boolean> {

    public static final Uri baseUri = new Uri.Builder()
        .scheme("com.example.sdk.native")
        .authority("")
        .build();

    public static final Uri closePortalUri = baseUri.buildUpon()
        .appendPath("close-portal")
        .build();

    private static final int CLOSE_PORTAL = 1;

    @NonNull public final PortalDismissManager dismissManager;
    @NonNull public final com.brivirex.sdk.utils.Logger logger;

    public final UriMatcher uriMatcher;

    public NativeUrlHandler(
        @NonNull com.brivirex.sdk.utils.Logger logger,
        @NonNull PortalDismissManager dismissManager) {

        super(baseUri);

        this.logger = logger;
        this.dismissManager = dismissManager;

        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("", "close-portal", CLOSE_PORTAL);
    }

    @Override
    public Boolean handleUrlWithCorrectSchemeAndAuthority(@NonNull Uri uri, @NonNull String sdkToken) {
        // Any other path returns null rather than false, which leaves the URL unhandled here. true
        // means the close request was passed on.
        if (uriMatcher.match(uri) != CLOSE_PORTAL) {
            return null;
        }

        logger.i("NativeUrlHandler", "Attempting to close the portal...");
        dismissManager.dismiss("native_handler");
        return true;
    }
}
