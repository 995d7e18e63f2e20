package app.compat;

/**
 * Runs in the background and writes the cache to its own file; errors are logged, not thrown.
 */
public final class FlushTask implements Runnable {
    public final PrefsCache info;

    public FlushTask(PrefsCache info) {
        this.info = info;
    }

    @Override
    public void run() {
        try {
            PrefsCache.writeToFile(info, info.file);
        } catch (Exception e) {
            ErrorReporter.reportWarning("Couldn't write to " + info.file, e);
        }
    }
}
