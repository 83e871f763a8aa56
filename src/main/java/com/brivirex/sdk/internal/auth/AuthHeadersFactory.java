/*
 * Each call to create builds a new header map. It reads the package info with the signing flag
 * that fits the platform level and hands that info to signatureDigest. It then adds the user, the
 * current time in seconds and a random UUID. Nothing is cached, so every call queries the package
 * manager again and gets its own nonce and time. When the package lookup or SHA-256 fails, only
 * the version and signature entries are missing.
 */
package com.brivirex.sdk.internal.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the headers that identify the host app: its package, version and signing certificate
 * digest, the user, the time and a fresh nonce, so a backend can tell apps and requests apart.
 */
public final class AuthHeadersFactory {

    public static final String HEADER_PACKAGE_NAME = "X-App-Package";
    public static final String HEADER_APP_VERSION = "X-App-Version";
    public static final String HEADER_APP_SIGNATURE = "X-App-Signature";
    public static final String HEADER_USER_ID = "X-User-Id";
    public static final String HEADER_REQUEST_TIME = "X-Request-Time";
    public static final String HEADER_NONCE = "X-Request-Nonce";

    @NonNull
    public final Context context;
    @NonNull
    public final Logger logger;

    public AuthHeadersFactory(@NonNull Context context, @NonNull Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Version and signature are left out when the package manager cannot tell them; the user id
     * when it is null.
     */
    @NonNull
    public Map<String, String> create(@Nullable String userId) {
        // LinkedHashMap keeps the headers in insertion order: package first, nonce last.
        final Map<String, String> headers = new LinkedHashMap<>();
        final String packageName = context.getPackageName();
        headers.put(HEADER_PACKAGE_NAME, packageName);

        // If the lookup fails, the failure is logged and the user, time and nonce headers are
        // still added; the package header is already in the map.
        try {
            final PackageInfo info = readPackageInfo(packageName);
            if (info.versionName != null) {
                headers.put(HEADER_APP_VERSION, info.versionName);
            }
            final String signatureDigest = signatureDigest(info);
            if (signatureDigest != null) {
                headers.put(HEADER_APP_SIGNATURE, signatureDigest);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            logger.w("AuthHeadersFactory", "Failed to read the app signature.", e);
        }

        if (userId != null) {
            headers.put(HEADER_USER_ID, userId);
        }
        // Whole seconds, truncated by integer division: 12345678 ms becomes "12345".
        headers.put(HEADER_REQUEST_TIME, String.valueOf(System.currentTimeMillis() / 1000L));
        // A new random UUID on every call, so each header set carries its own nonce.
        headers.put(HEADER_NONCE, UUID.randomUUID().toString());
        return headers;
    }

    @SuppressWarnings("deprecation")
    private PackageInfo readPackageInfo(String packageName) throws PackageManager.NameNotFoundException {
        // From API level 28 (P) the signing certificates flag fills signingInfo; earlier levels
        // fill the deprecated signatures array, which signatureDigest falls back to.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * URL-safe Base64 of the SHA-256 of the first signing certificate, or null when none is known.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    private static String signatureDigest(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures = null;
        // Prefer the current signers from signingInfo; when they are missing or empty, fall back
        // to the legacy signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length == 0) {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        // Only the first certificate is hashed. SHA-256 gives 32 bytes, which encode to 43
        // URL-safe characters without padding or line breaks.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
