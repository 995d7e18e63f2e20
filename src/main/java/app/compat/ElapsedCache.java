/*
 * Caches a provider's value and recomputes it in refresh at most once per interval of elapsed
 * realtime. get only returns the last value, which is null before the first refresh.
 */
package app.compat;

import android.os.SystemClock;

public final class ElapsedCache implements ValueProvider {
    public final long intervalMillis;
    public final ValueProvider provider;
    /**
     * Long.MIN_VALUE is below any now minus interval, so the first refresh always calls the
     * provider.
     */
    public long lastRefresh = Long.MIN_VALUE;
    public Object value;

    public ElapsedCache(long intervalMillis, ValueProvider provider) {
        this.intervalMillis = intervalMillis;
        this.provider = provider;
    }

    public synchronized void refresh() {
        final long now = SystemClock.elapsedRealtime();
        if (lastRefresh < now - intervalMillis) {
            lastRefresh = now;
            value = provider.get();
        }
    }

    @Override
    public synchronized Object get() {
        return value;
    }
}
