/*
 * Writes the prefs cache to its file and reports write errors as warnings instead of throwing;
 * writeToFile returns early when the version is already saved.
 */
package app.compat;

public final class FlushTask implements Runnable {
    public final PrefsCache cache;

    public FlushTask(PrefsCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        try {
            PrefsCache.writeToFile(cache, cache.file);
        } catch (Exception e) {
            ErrorReporter.reportWarning("Couldn't write to " + cache.file, e);
        }
    }
}
