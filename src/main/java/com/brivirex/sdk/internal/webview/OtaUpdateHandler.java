/*
 * Answers WebView requests for the embedded portal host with files from whichever portal variant
 * PortalOtaUpdateService reports as active. handleUrlWithCorrectSchemeAndAuthority turns the URI
 * into a relative path that cannot leave the portal directory. It opens that path from assets or
 * from the variant's directory, and falls back to index.html when a path without an extension is
 * missing. The stream is wrapped in a 200 response whose MIME type comes from the file extension,
 * and every other case gets a logged 404.
 */
package com.brivirex.sdk.internal.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.url.UrlHandler;
import com.brivirex.sdk.portal.otaupdate.PortalOtaUpdateService;
import com.brivirex.sdk.portal.otaupdate.PortalVariant;
import com.brivirex.sdk.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the embedded portal host from the active portal: the app's assets under "public/" for
 * the embedded variant, or the directory of a downloaded (OTA) variant. The portal is a single
 * page app, so a path without a file behind it gets its index.html.
 */
public final class OtaUpdateHandler extends UrlHandler<WebResourceResponse> {

    /**
     * The host PortalIntent gives the embedded portal URI; keep the two equal.
     */
    public static final Uri embeddedPortalBaseUri =
            Uri.parse("http://portal-sdk-7f85be385dc1.embedded.vendor.example");

    public static final String ASSETS_DIR = "public";
    public static final String INDEX_FILE = "index.html";

    /**
     * Maps lower-case extensions to content types; mimeType lowercases the extension before the
     * lookup, and an extension that is not listed becomes application/octet-stream.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("mjs", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("map", "application/json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("wasm", "application/wasm");
    }

    @NonNull public final Context context;
    @NonNull public final Logger logger;
    @NonNull public final PortalOtaUpdateService portalOtaUpdateService;

    public OtaUpdateHandler(@NonNull Context context,
                            @NonNull Logger logger,
                            @NonNull PortalOtaUpdateService portalOtaUpdateService) {
        // Ties matching to the embedded host, so UrlHandler.handleUrl only reaches this handler
        // for that scheme and authority.
        super(embeddedPortalBaseUri);
        this.context = context;
        this.logger = logger;
        this.portalOtaUpdateService = portalOtaUpdateService;
    }

    @Nullable
    @Override
    public WebResourceResponse handleUrlWithCorrectSchemeAndAuthority(@NonNull Uri uri, @NonNull String sdkToken) {
        final String relativePath = relativePath(uri);
        // A path that tries to escape the directory gets a 404 rather than null, so the WebView
        // does not go on to fetch it from the network.
        if (relativePath == null) {
            return notFound(uri);
        }

        // The variant is read once per request, so the requested file and the index.html fallback
        // both come from the same variant.
        final PortalVariant variant = portalOtaUpdateService.getActivePortal();
        InputStream stream = open(variant, relativePath);
        String servedPath = relativePath;
        // Routes of the single page app have no file (and no extension): they get index.html.
        if (stream == null && !hasExtension(relativePath)) {
            // For example, /games/lobby finds no file and has no dot, so index.html is served as
            // text/html; a missing /app.js stays a 404.
            servedPath = INDEX_FILE;
            stream = open(variant, INDEX_FILE);
        }
        if (stream == null) {
            return notFound(uri);
        }

        final String mimeType = mimeType(servedPath);
        // Text-like types get UTF-8: image/svg+xml matches +xml and application/json matches json,
        // while image/png gets a null encoding.
        final String encoding = mimeType.startsWith("text/") || mimeType.endsWith("javascript")
                || mimeType.endsWith("json") || mimeType.endsWith("+xml") ? "UTF-8" : null;
        final Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, stream);
    }

    /**
     * The path below the host without its leading slash ("" becomes index.html); null when it
     * tries to leave the portal directory.
     */
    @Nullable
    public static String relativePath(@NonNull Uri uri) {
        final StringBuilder path = new StringBuilder();
        for (String segment : uri.getPathSegments()) {
            // Empty and "." segments are dropped, so //a/./b.js becomes a/b.js.
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            // getPathSegments returns decoded segments, so an encoded slash or backslash inside a
            // segment shows up here and is refused.
            if ("..".equals(segment) || segment.contains("/") || segment.contains("\\")) {
                return null;
            }
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(segment);
        }
        return path.length() == 0 ? INDEX_FILE : path.toString();
    }

    @Nullable
    private InputStream open(@NonNull PortalVariant variant, @NonNull String relativePath) {
        try {
            // The embedded variant reads from the APK's public assets folder; a missing asset
            // throws IOException, which becomes null below.
            if (variant == PortalVariant.EMBEDDED) {
                return context.getAssets().open(ASSETS_DIR + "/" + relativePath);
            }
            final File dir = portalOtaUpdateService.getPortalVariantDir(variant);
            final File file = new File(dir, relativePath);
            // isFile rules out directories, so a request that names a folder falls through to the
            // index.html fallback or to a 404.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean hasExtension(@NonNull String relativePath) {
        final String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        // A leading dot does not count as an extension: ".hidden" has none, while "app.min.js" has
        // one.
        return name.lastIndexOf('.') > 0;
    }

    @NonNull
    public static String mimeType(@NonNull String relativePath) {
        final int dot = relativePath.lastIndexOf('.');
        // Takes the last dot anywhere in the path; for example, Fonts/Icon.WOFF2 gives woff2,
        // which maps to font/woff2.
        final String extension = dot < 0 ? "" : relativePath.substring(dot + 1).toLowerCase(Locale.ROOT);
        final String mimeType = MIME_TYPES.get(extension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    @NonNull
    private WebResourceResponse notFound(@NonNull Uri uri) {
        logger.w("OtaUpdateHandler", String.format("No portal file for %s.", uri));
        // A 404 body is returned instead of null, so the WebView ends the request here rather than
        // trying the network.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(),
                new ByteArrayInputStream("Not Found".getBytes(StandardCharsets.UTF_8)));
    }
}
