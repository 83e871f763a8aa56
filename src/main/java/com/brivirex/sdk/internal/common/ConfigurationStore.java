package com.brivirex.sdk.internal.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.utils.StreamUtils;
import com.brivirex.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration: one JSON object kept in a file in the app's files directory.
 * <p>
 * {@link #json} is read from the file on the first {@link #beginEdit()} (or read or write through
 * the methods here); a read that fails is tried again on the next one, and until a read succeeds
 * nothing is written over the file. Direct edits of {@link #json} are made under {@link #lock}, between
 * {@link #beginEdit()} and {@link #commit()}, which writes the file.
 */
public final class ConfigurationStore {
    private static final String TAG = "ConfigurationStore";
    public static final String FILE_NAME = "candlestick.sdk.configuration.json";

    public final Object lock = new Object();
    public JSONObject json = new JSONObject();

    public final File file;
    public final Logger logger;
    public final JsonSerializer serializer;
    private boolean loaded;

    public ConfigurationStore(@NonNull Context context, @NonNull Logger logger, @NonNull JsonSerializer serializer) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
        this.logger = logger;
        this.serializer = serializer;
    }

    /** Makes sure {@link #json} holds the stored data before it is edited directly. */
    public void beginEdit() {
        synchronized (lock) {
            if (loaded) {
                return;
            }
            if (!file.exists()) {
                loaded = true;
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                json = serializer.deserialize(StreamUtils.readString(in));
                loaded = true;
            } catch (IOException e) {
                logger.e(TAG, "Failed to read " + file + ".", e);
            }
        }
    }

    /** Ends an edit: the data is written to the file. */
    public void commit() {
        persist();
    }

    /** Writes {@link #json} to the file (through a temporary file, so a failed write keeps the old one). */
    public void persist() {
        synchronized (lock) {
            if (!loaded) {
                logger.w(TAG, "Not writing " + file + ": it could not be read.");
                return;
            }
            File temp = new File(file.getPath() + ".tmp");
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(serializer.serialize(json).getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }
            } catch (IOException e) {
                temp.delete();
                logger.e(TAG, "Failed to write " + file + ".", e);
            }
        }
    }

    /** Drops every value, in memory and on disk. */
    public void clear() {
        synchronized (lock) {
            json = new JSONObject();
            loaded = true;
            if (file.exists() && !file.delete()) {
                logger.w(TAG, "Failed to delete " + file + ".");
            }
        }
    }

    public void putString(@NonNull String key, @Nullable String value) {
        put(key, value);
    }

    /** Stores a JSON value (String, Boolean, Number, JSONObject, ...); null removes the key. */
    public void put(@NonNull String key, @Nullable Object value) {
        beginEdit();
        synchronized (lock) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new RuntimeException(String.format("Failed to set value '%s' for key '%s'.", value, key), e);
            }
        }
        commit();
    }

    /** The value under key as text, or null when there is none. */
    @Nullable
    public String get(@NonNull String key) {
        beginEdit();
        synchronized (lock) {
            Object value = json.opt(key);
            return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
        }
    }
}
