/*
 * Holds two shared, lazily refreshed values: a user agent kept in preferences for a day, and an
 * installer version re-read at most every four hours.
 */
package app.compat;

import java.util.concurrent.TimeUnit;

public final class Defaults {
    /**
     * Until a fetch stores a value, reads give the http.agent property with a suffix. fetch waits
     * 5 seconds on the main thread, then runs the lookup in the background.
     */
    public static final UserAgentCache userAgent = new UserAgentCache(
            System.getProperty("http.agent") + " (deferred init)") {
        @Override
        public final void fetch(final StoreCallback callback) {
            MainThread.postToMainDelayed(new DelayedTask(new UserAgentTask(callback))
                    , 5 * 1000);
        }
    };

    public static final ElapsedCache installer = new ElapsedCache(
            TimeUnit.HOURS.toMillis(4),
            new ValueProvider() {
                @Override
                public Object get() {
                    // Returns -1 when InstantAppSupport.getInfo(0L) is null, otherwise the version
                    // of the named package.
                    if (InstantAppSupport.getInfo(0L) != null) {
                        return InstallerSource.getPackageVersion("com.android.vending");
                    }
                    return -1;
                }
            });
}
