package com.brivirex.sdk.internal.downloader;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/** Where over-the-air portal updates live: a folder of the app's no-backup storage. */
public final class PortalOtaDownloader {
    private final File rootDir;

    public PortalOtaDownloader(@NonNull Context context) {
        rootDir = new File(context.getNoBackupFilesDir(), "candlestick-sdk-ota");
    }

    @NonNull
    public File getRootDir() {
        return rootDir;
    }
}
