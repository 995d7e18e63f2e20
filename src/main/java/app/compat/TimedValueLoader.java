/*
 * Loads a TimedValue from preferences on first use and starts a fetch when the stored timestamp is
 * stale.
 */
package app.compat;

public final class TimedValueLoader implements Runnable {
    public final TimedValue owner;

    public TimedValueLoader(final TimedValue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (!owner.loaded) {
                owner.loaded = true;
                owner.value = owner.read(Prefs.instance.getSdkPrefs());
            }
            if (!owner.fetching) {
                long fetchedAt = Prefs.instance.getSdkPrefs().getLong(owner.timestampKey, 0);
                long now = System.currentTimeMillis();
                // Fetches when the timestamp is in the future or older than maxAgeMillis; a
                // missing timestamp reads as 0 and counts as stale. The fetching flag blocks
                // another fetch until StoreCallback clears it.
                if (fetchedAt > now || fetchedAt < now - owner.maxAgeMillis) {
                    owner.fetching = true;
                    owner.fetch(new StoreCallback(owner));
                }
            }
        }
    }
}
