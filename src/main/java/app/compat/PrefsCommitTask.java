/*
 * Posted to the main thread by apply after its delay; starts a background flush of the cache.
 */
package app.compat;

public final class PrefsCommitTask implements Runnable {
    public final PrefsCache cache;

    public PrefsCommitTask(PrefsCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        // Clearing the flag first lets edits made during the flush schedule another commit.
        cache.flushScheduled.set(false);
        AsyncTask2.runInBackground(cache.flushTask);
    }
}
