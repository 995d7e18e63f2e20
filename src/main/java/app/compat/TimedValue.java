package app.compat;

/**
 * A value read from prefs, with a fetch timestamp stored under key + "_timestamp".
 */
public abstract class TimedValue implements ValueProvider {
    public final long maxAgeMillis;

    public final String timestampKey;

    public boolean loaded;

    /**
     * Guarded by this object's lock; true while a fetch is in flight, which prevents duplicate
     * fetches.
     */
    public boolean fetching;

    public Object value;

    public TimedValue(String key, long maxAgeMillis) {
        this.timestampKey = key + "_timestamp";
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public synchronized Object get() {
        // Reads the stored value on the first call, and starts a fetch when it is older than
        // maxAgeMillis.
        new TimedValueLoader(this).run();
        return value;
    }

    public abstract Object read(final PrefsCache prefs);
    public abstract void fetch(StoreCallback callback);
    public abstract void write(final PrefsEditor ed, final Object obj);
}
