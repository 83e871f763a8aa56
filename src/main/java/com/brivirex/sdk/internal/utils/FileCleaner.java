package com.brivirex.sdk.internal.utils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/** Deletes files and folders. */
public final class FileCleaner {
    private FileCleaner() {
    }

    /**
     * Deletes {@code file}, and a folder with all it holds; null or a missing file is a no-op.
     * Symbolic links are removed, not followed.
     */
    public static void clean(@Nullable File file) {
        if (file == null || (!file.exists() && !isSymlink(file))) {
            return;
        }
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    clean(child);
                }
            }
        }
        file.delete();
    }

    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File canonicalDir = parent != null ? parent.getCanonicalFile() : null;
            File inCanonicalDir = new File(canonicalDir, file.getName());
            return !inCanonicalDir.getCanonicalFile().equals(inCanonicalDir.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }
}
