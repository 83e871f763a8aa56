/*
 * When registered as a provider, Android creates it during process start, before
 * Application.onCreate, so the SDK singleton is built from the application context without host
 * code. onCreate fetches the shared CandlestickSdkImpl instance, logs that it did so and reports
 * success. Every data method is a no-op that returns null or zero.
 */
package com.brivirex.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivirex.sdk.impl.CandlestickSdkImpl;

import java.util.Objects;

/**
 * Provider that initializes the SDK with the application context, without a custom Application class.
 */
public class CandlestickSdkInitializer extends ContentProvider {
    @Override
    public boolean onCreate() {
        final Context applicationContext = getContext();
        // getContext is nullable in the ContentProvider API, so this fails fast instead of passing
        // null into getInstance.
        Objects.requireNonNull(applicationContext);

        final CandlestickSdkImpl candlestickSDK = CandlestickSdkImpl.getInstance(applicationContext);

        candlestickSDK.getLogger().i(CandlestickSdkInitializer.class.getSimpleName(),
                "Initialized SDK on " + CandlestickSdkInitializer.class.getSimpleName() + ".");
        // Returning true tells Android the provider loaded successfully.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
