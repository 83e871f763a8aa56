package com.brivirex.sdk.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a portal zip. */
public final class ZipExtractor {
    private ZipExtractor() {
    }

    /**
     * Extracts the zip stream into {@code dir} (created if missing). Returns false, leaving no
     * {@code dir} behind, when the stream is not a zip, holds no entries, cannot be written, or has
     * an entry that would land outside {@code dir}. A cancelled signal throws
     * {@link androidx.core.os.OperationCanceledException} (and also removes {@code dir}).
     */
    public static boolean extract(@NonNull InputStream in, @NonNull File dir, @Nullable CancellationSignal signal) {
        boolean extracted = false;
        try {
            extracted = unzip(in, dir, signal);
            return extracted;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } finally {
            if (!extracted) {
                FileCleaner.clean(dir);
            }
        }
    }

    private static boolean unzip(InputStream in, File dir, @Nullable CancellationSignal signal) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String root = dir.getCanonicalPath() + File.separator;
        int entries = 0;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (signal != null) {
                signal.throwIfCanceled();
            }
            File target = new File(dir, entry.getName());
            String path = target.getCanonicalPath();
            if (entry.isDirectory() && (path + File.separator).equals(root)) {
                continue;
            }
            if (!path.startsWith(root)) {
                return false;
            }
            if (entry.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    return false;
                }
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    StreamUtils.copy(zip, out, signal);
                }
            }
            zip.closeEntry();
            entries++;
        }
        return entries > 0;
    }
}
