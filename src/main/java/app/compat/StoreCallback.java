/*
 * Stores a fetched value in its TimedValue and in preferences under the owner's lock. It records
 * the fetch time under timestampKey and clears fetching, so a later get may fetch again.
 */
package app.compat;

public final class StoreCallback implements Callback {
    public final TimedValue owner;

    public StoreCallback(TimedValue owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(final Object value) {
        synchronized (owner) {
            final PrefsCache prefs = Prefs.instance.getSdkPrefs();
            final PrefsEditor ed = new PrefsEditor(prefs);
            owner.value = value;
            owner.write(ed, value);
            ed.putLong(owner.timestampKey, System.currentTimeMillis());
            Prefs.applyOrCommit(ed);
            owner.fetching = false;
        }
    }
}
