package com.brivirex.sdk.internal.installer;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.downloader.PortalOtaDownloader;
import com.brivirex.sdk.internal.utils.FileCleaner;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Removes replaced portal variants. They are first moved into {@link #trashDir} (a quick rename)
 * and then deleted on a background thread; leftovers from an earlier run are deleted at start.
 */
public final class PortalOtaInstaller {
    public final File trashDir;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "candlestick-ota-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    public PortalOtaInstaller(@NonNull PortalOtaDownloader downloader) {
        trashDir = new File(downloader.getRootDir(), "trash");
        if (!trashDir.exists() && !trashDir.mkdirs()) {
            throw new IllegalStateException(String.format("Failed to create trash dir at %s.",
                    trashDir.getAbsolutePath()));
        }
        File[] leftovers = trashDir.listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) {
                delete(leftover);
            }
        }
    }

    /** Deletes the file or folder (recursively) in the background. */
    public void delete(@NonNull final File file) {
        executor.execute(() -> FileCleaner.clean(file));
    }
}
