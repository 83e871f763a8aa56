package com.brivirex.sdk.internal.debug;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.core.FlowManager;
import com.brivirex.sdk.internal.deeplinks.DeeplinkHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Handles SDK deeplinks: http(s) links to a portal host (the hosts PortalIntent builds portal
 * URIs on, or the local portal authority of a debuggable build). The link's path and query open
 * as a portal route; any other link is left to other handlers.
 */
public final class DeeplinksHandler implements DeeplinkHandler {

    /** Portal hosts of the production, staging and development environments. */
    public static final List<String> PORTAL_HOSTS = Arrays.asList(
            "portal-sdk.vendor.example",
            "portal-sdk.stage.vendor.example",
            "portal-sdk.dev.vendor.example");

    @NonNull public final DebuggerServiceConfig debuggerServiceConfig;
    @NonNull public final FlowManager flowManager;

    public DeeplinksHandler(@NonNull DebuggerServiceConfig debuggerServiceConfig,
                            @NonNull FlowManager flowManager,
                            @NonNull ExperimentsDependencies installationIdRepository) {
        this.debuggerServiceConfig = debuggerServiceConfig;
        this.flowManager = flowManager;
    }

    @Override
    public boolean handle(@NonNull Uri uri, @NonNull Activity activity) {
        if (!isSdkDeeplink(uri)) {
            return false;
        }
        final String path = uri.getEncodedPath();
        flowManager.showRoute(activity, TextUtils.isEmpty(path) ? "/" : path, uri.getEncodedQuery());
        return true;
    }

    private boolean isSdkDeeplink(@NonNull Uri uri) {
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        if (PORTAL_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            return true;
        }
        // A local portal authority (set in development builds) only counts in a debuggable host.
        final String localAuthority = BuildConfig.LOCAL_SDK_PORTAL_AUTHORITY;
        return localAuthority != null
                && localAuthority.equalsIgnoreCase(uri.getEncodedAuthority())
                && debuggerServiceConfig.isDebuggable();
    }
}
