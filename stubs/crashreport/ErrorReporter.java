/*
 * Stand-in for the crash reporting service the app reports to. Nothing is sent anywhere: custom
 * keys are kept in memory, and exceptions and log lines go to Android's log (tag "ErrorReporter")
 * through the reporter's log controller.
 */
package crashreport;

import android.util.Log;

import crashcore.ReporterCore;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ErrorReporter {
    private static ErrorReporter instance;

    public final ReporterCore core = new ReporterCore();
    public final Map<String, String> customKeys = new LinkedHashMap<>();

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) instance = new ErrorReporter();
        return instance;
    }

    public void setCustomKey(String key, String value) {
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
    }

    public void setKey(String key, String value) {
        setCustomKey(key, value);
    }

    /** Records a non-fatal exception together with the custom keys known at that moment. */
    public void recordException(Throwable throwable) {
        String keys;
        synchronized (customKeys) {
            keys = customKeys.toString();
        }
        Log.w("ErrorReporter", "Non-fatal: " + keys, throwable);
        core.controller.write(System.currentTimeMillis() - core.startTime, "Non-fatal: " + Log.getStackTraceString(throwable));
    }

    public void report(Throwable throwable) {
        recordException(throwable);
    }

    public void logException(Throwable throwable) {
        recordException(throwable);
    }
}
