package com.brivirex.sdk.internal.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.portal.NativeUrlHandler;
import com.brivirex.sdk.portal.PortalJsBridge;
import com.brivirex.sdk.portal.PortalWebCallbacks;
import com.brivirex.sdk.utils.Logger;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

/**
 * The portal web view's client: routes the native close URL to the native handler, the XHR
 * actions to the bridge and the embedded portal host to the OTA handler, and reports how the
 * portal page loads to the callbacks.
 */
public class PortalWebViewClient extends WebViewClient {

    @NonNull public final PortalWebCallbacks portalWebCallbacks;
    @NonNull public final Logger logger;
    @NonNull public final NativeUrlHandler nativeUrlHandler;
    @NonNull public final PortalJsBridge portalJsBridge;
    @NonNull public final OtaUpdateHandler otaUpdateHandler;
    /** The portal URI this client was made for; pages of other hosts are not reported. */
    @NonNull public final Uri portalUri;

    /** Set when the page being loaded failed, so its onPageFinished is not taken for a load. */
    public boolean mainFrameFailed = false;

    public PortalWebViewClient(@NonNull PortalWebCallbacks portalWebCallbacks,
                               @NonNull Logger logger,
                               @NonNull NativeUrlHandler nativeUrlHandler,
                               @NonNull PortalJsBridge portalJsBridge,
                               @NonNull OtaUpdateHandler otaUpdateHandler,
                               @NonNull Uri portalUri) {
        this.portalWebCallbacks = portalWebCallbacks;
        this.logger = logger;
        this.nativeUrlHandler = nativeUrlHandler;
        this.portalJsBridge = portalJsBridge;
        this.otaUpdateHandler = otaUpdateHandler;
        this.portalUri = portalUri;
    }

    // region Navigation

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleNavigation(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleNavigation(Uri.parse(url));
    }

    /** True when the URL was a native one and has been handled, so the WebView does not load it. */
    public boolean handleNavigation(@NonNull Uri uri) {
        final Boolean handled = nativeUrlHandler.handleUrl(uri, "");
        return handled != null && handled;
    }

    // endregion

    // region Requests

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return intercept(request.getUrl(), request.getMethod());
    }

    /**
     * The answer for a request, or null to let the WebView fetch it from the network.
     */
    @Nullable
    public WebResourceResponse intercept(@NonNull Uri uri, @Nullable String method) {
        final Boolean closed = nativeUrlHandler.handleUrl(uri, "");
        if (closed != null) {
            return PortalJsBridge.response(200, "OK", new JSONObject());
        }

        if (portalJsBridge.matches(uri)) {
            if ("OPTIONS".equalsIgnoreCase(method)) {
                // CORS preflight of an XHR that carries headers.
                return new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                        PortalJsBridge.corsHeaders(), new ByteArrayInputStream(new byte[0]));
            }
            return portalJsBridge.handleUrl(uri, "");
        }

        return otaUpdateHandler.handleUrl(uri, "");
    }

    // endregion

    // region Page load

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (isPortalPage(url)) {
            mainFrameFailed = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isPortalPage(url) && !mainFrameFailed) {
            logger.d("PortalWebViewClient", String.format("Portal loaded. %s", url));
            portalWebCallbacks.onPortalPageFinished();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            onMainFrameError(request.getUrl().toString(), error.getErrorCode(), String.valueOf(error.getDescription()));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Newer systems report through the WebResourceRequest variant above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onMainFrameError(failingUrl, errorCode, description);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            onMainFrameError(request.getUrl().toString(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }
    }

    public void onMainFrameError(@Nullable String url, int errorCode, @Nullable String description) {
        if (mainFrameFailed || !isPortalPage(url)) {
            return;
        }
        mainFrameFailed = true;
        portalWebCallbacks.onPortalPageFailed(url, errorCode, description);
    }

    /** Whether the URL is on this client's portal host. */
    public boolean isPortalPage(@Nullable String url) {
        if (url == null) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final String host = portalUri.getHost();
        return host != null && host.equalsIgnoreCase(uri.getHost());
    }

    // endregion
}
