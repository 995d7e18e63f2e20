/*
 * Stand-in for the crash reporter's log controller: a single background worker writes timestamped
 * lines of the session log to Android's log.
 */
package crashcore;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LogController {
    public final ExecutorService backgroundWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ErrorReporter-log");
        thread.setDaemon(true);
        return thread;
    });

    /** Writes one line; the timestamp is milliseconds since the session started. */
    public void write(long timestamp, String message) {
        Log.i("ErrorReporter", timestamp + " " + message);
    }
}
