/*
 * Stand-in for Firebase Crashlytics. Nothing is sent anywhere: custom keys are kept in memory, and
 * exceptions and log lines go to Android's log (tag "FirebaseCrashlytics"); log lines are written
 * by a single background worker, stamped with the milliseconds since the session started.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final ExecutorService backgroundWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseCrashlytics-log");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    /**
     * No limit on the number of keys here; Crashlytics keeps at most 64.
     */
    public void setCustomKey(String key, String value) {
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
    }

    /** Records a non-fatal exception together with the custom keys known at that moment. */
    public void recordException(Throwable throwable) {
        String keys;
        synchronized (customKeys) {
            keys = customKeys.toString();
        }
        Log.w(TAG, "Non-fatal: " + keys, throwable);
        write(System.currentTimeMillis() - startTime, "Non-fatal: " + Log.getStackTraceString(throwable));
    }

    /** Queues one line for the session log; the write is not awaited. */
    public void log(String message) {
        long timestamp = System.currentTimeMillis() - startTime;
        backgroundWorker.submit(() -> write(timestamp, message));
    }

    private void write(long timestamp, String message) {
        Log.i(TAG, timestamp + " " + message);
    }
}
