package com.brivirex.sdk.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream copies and reads: portal update downloads and zips, HTTP bodies, the configuration file
 * and the portal bridge's requests.
 */
public final class StreamUtils {
    public static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies the stream into {@code file} (replacing it). Throws
     * {@link androidx.core.os.OperationCanceledException} when the signal is cancelled mid-copy.
     */
    public static void copyTo(@NonNull InputStream in, @NonNull File file, @Nullable CancellationSignal signal)
            throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out, signal);
        }
    }

    /** Copies until the end of {@code in}, checking the signal between chunks. */
    public static void copy(@NonNull InputStream in, @NonNull OutputStream out, @Nullable CancellationSignal signal)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while (true) {
            if (signal != null) {
                signal.throwIfCanceled();
            }
            read = in.read(buffer);
            if (read == -1) {
                return;
            }
            out.write(buffer, 0, read);
        }
    }

    /** The whole stream as UTF-8 text. */
    @NonNull
    public static String readString(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
