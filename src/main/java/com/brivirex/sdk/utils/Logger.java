/*
 * Logs SDK messages under one fixed tag in two ways. The static user methods write straight to the
 * Android log. The instance methods filter by a per-instance minimum level and fan out to every
 * registered adapter. Adapters live in a static list shared by all instances, and that list starts
 * with an Android log adapter. Long messages are split into fixed-size chunks before logging.
 */
package com.brivirex.sdk.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Logger {

    public static final String SDK_TAG = "Candlestick";
    public static final List<Adapter> adapters;

    static {
        // Synchronized so adapters can be added or removed from any thread; logging walks a copy
        // taken under the lock. The Android log adapter is registered by default.
        adapters = Collections.synchronizedList(new ArrayList<>());
        addAdapter(new AndroidLogAdapter());
    }

    /**
     * Receives each message that passes an instance's level filter; the instance methods always
     * pass SDK_TAG and fold the caller's tag into the message.
     */
    public interface Adapter {
        void d(String tag, String message);
        void i(String tag, String message);
        void w(String tag, String message, Throwable e);
        void e(String tag, String message, Throwable e);
    }

    public static final class AndroidLogAdapter implements Adapter {

        @Override
        public final void d(String tag, String message) {
            Log.d(tag, message);
        }

        @Override
        public final void i(String tag, String message) {
            Log.i(tag, message);
        }

        @Override
        public final void w(String tag, String message, Throwable throwable) {
            // A null throwable goes to the two-argument overload instead.
            if (throwable == null) {
                Log.w(tag, message);
            } else {
                Log.w(tag, message, throwable);
            }
        }

        @Override
        public final void e(String tag, String message, Throwable throwable) {
            if (throwable == null) {
                Log.e(tag, message);
            } else {
                Log.e(tag, message, throwable);
            }
        }
    }

    /**
     * Duplicates are allowed, so an adapter added twice gets each message twice; removal drops one
     * occurrence.
     */
    public static void addAdapter(Adapter adapter) {
        adapters.add(adapter);
    }

    public static void removeAdapter(Adapter adapter) {
        adapters.remove(adapter);
    }

    /**
     * Bypasses the adapters and minLogLevel, writing to Logcat at once with the caller's tag in
     * brackets.
     */
    public static void userDebug(String tag, String text) {
        Log.d(SDK_TAG, "[" + tag + "] " + text);
    }

    public static void userInfo(String tag, String text) {
        Log.i(SDK_TAG, "[" + tag + "] " + text);
    }

    public static void userWarning(String tag, String text) {
        Log.w(SDK_TAG, "[" + tag + "] " + text);
    }

    public static void userError(String tag, String text) {
        userError(tag, text, null);
    }

    public static void userError(String tag, String text, Throwable t) {
        Log.e(SDK_TAG, "[" + tag + "] " + text, t);
    }

    /**
     * Size of a chunk to split a large message into.
     */
    private static final int MAX_LOG_SIZE = 1000;

    /**
     * Public and mutable and read on each call; the INFO default hides debug output, including
     * logLargeMessage.
     */
    public LogLevel minLogLevel = LogLevel.INFO;

    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /**
         * Linear search over the four constants; any ordinal outside 0 to 3 throws.
         */
        public static LogLevel valueOfOrdinal(int ordinal) {
            for(LogLevel value : LogLevel.values()) {
                if (value.ordinal() == ordinal) {
                    return value;
                }
            }

            throw new IllegalArgumentException("Unknown ordinal: " + ordinal);
        }
    }

    public void i(String tag, String text) {
        // A level passes when its ordinal is at least the minimum's; with minimum WARNING, INFO
        // (1) is below WARNING (2) and is dropped.
        if (LogLevel.INFO.ordinal() >= minLogLevel.ordinal()) {
            String message = "[" + tag + "] " + text;
            // Adapters that add or remove adapters while handling a message do not disturb this
            // loop.
            for (Adapter adapter : adapters.toArray(new Adapter[0])) {
                adapter.i(SDK_TAG, message);
            }
        }
    }

    public void d(String tag, String debugMessage) {
        if (LogLevel.DEBUG.ordinal() >= minLogLevel.ordinal()) {
            String message = "[" + tag + "] " + debugMessage;
            for (Adapter adapter : adapters.toArray(new Adapter[0])) {
                adapter.d(SDK_TAG, message);
            }
        }
    }

    public void logLargeMessage(String tag, String debugMessage) {
        // Strings rejected by StringUtils.isValidString are skipped without logging anything.
        if (LogLevel.DEBUG.ordinal() >= minLogLevel.ordinal() && StringUtils.isValidString(debugMessage)) {
            int size = debugMessage.length();
            // Ceiling division: 2500 characters gives (2500 + 999) / 1000 = 3 chunks of 1000, 1000
            // and 500. Each chunk goes through d, so it gets the tag prefix and passes the level
            // check again.
            int chunksNumber = (size + MAX_LOG_SIZE - 1) / MAX_LOG_SIZE;
            for (int i = 0; i < chunksNumber; i++) {
                int start = i * MAX_LOG_SIZE;
                int end = Math.min(size, start + MAX_LOG_SIZE);
                String chunk = debugMessage.substring(start, end);
                d(tag, chunk);
            }
        }
    }

    public void setMinLogLevel(LogLevel logLevel) {
        minLogLevel = logLevel;
    }

    /**
     * Unlike logLargeMessage, this uses tag itself as the Logcat tag and ignores minLogLevel and
     * adapters.
     */
    public void userLargeMessage(String tag, String text) {
        if (StringUtils.isValidString(text)) {
            int size = text.length();
            // Same chunking: a 1000-character text makes exactly one chunk and a 1001-character
            // text makes two.
            int chunksNumber = (size + MAX_LOG_SIZE - 1) / MAX_LOG_SIZE;
            for (int i = 0; i < chunksNumber; i++) {
                int start = i * MAX_LOG_SIZE;
                int end = Math.min(size, start + MAX_LOG_SIZE);
                String chunk = text.substring(start, end);
                Log.d(tag, chunk);
            }
        }
    }

    public void w(String tag, String warningMessage) {
        w(tag, warningMessage, null);
    }

    public void w(String tag, String warningMessage, Throwable e) {
        // The throwable may be null; each adapter decides how to log without it.
        if (LogLevel.WARNING.ordinal() >= minLogLevel.ordinal()) {
            String message = "[" + tag + "] " + warningMessage;
            for (Adapter adapter : adapters.toArray(new Adapter[0])) {
                adapter.w(SDK_TAG, message, e);
            }
        }
    }

    public void e(String tag, String errorMessage) {
        e(tag, errorMessage, null);
    }

    public void e(String tag, String errorMessage, Throwable e) {
        // ERROR passes at every minimum level, since it has the highest ordinal.
        if (LogLevel.ERROR.ordinal() >= minLogLevel.ordinal()) {
            String message = "[" + tag + "] " + errorMessage;
            for (Adapter adapter : adapters.toArray(new Adapter[0])) {
                adapter.e(SDK_TAG, message, e);
            }
        }
    }
}
