/*
 * SharedPreferences.Editor that writes straight into a PrefsCache's maps under the cache lock, so
 * edits are visible to readers at once. apply and commit only bump the version and schedule one
 * write 100 ms later, which stays pending until PrefsCommitTask clears flushScheduled. Booleans,
 * ints and floats are stored as longs.
 */
package app.compat;

import android.content.SharedPreferences;

import java.util.Set;

public final class PrefsEditor implements SharedPreferences.Editor {
    public final PrefsCache cache;

    public PrefsEditor(PrefsCache cache) {
        this.cache = cache;
    }

    @Override
    public void apply() {
        cache.version.incrementAndGet();
        // Only the caller that flips the flag from false to true posts a task. Later applies are
        // covered by it because the write reads the version when it runs.
        if (cache.flushScheduled
                .compareAndSet(false, true)) {
            // Schedule a task to commit these prefs.
        	MainThread.postToMainDelayed(new PrefsCommitTask(cache), 100);
        }
    }

    @Override
    public SharedPreferences.Editor clear() {
        // Does not change the version; apply is still needed to save the empty maps.
        synchronized (cache) {
            cache.strings.clear();
            cache.longs.clear();
            return this;
        }
    }

    @Override
    public boolean commit() {
        // Returns true without waiting for the file write.
        apply();
        return true;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        synchronized (cache) {
            // Stored as 1 or 0, the same encoding importPrefs uses.
            cache.longs.put(key, value ? 1L : 0L);
            return this;
        }
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        synchronized (cache) {
            // Stores the raw IEEE bits, so 1.0f becomes 1065353216 and getLong returns the bits,
            // not the float.
            cache.longs.put(key, (long) Float.floatToIntBits(value));
            return this;
        }
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        synchronized (cache) {
            cache.longs.put(key, (long) value);
            return this;
        }
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        synchronized (cache) {
            cache.longs.put(key, value);
            return this;
        }
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        synchronized (cache) {
            cache.strings.put(key, value);
            return this;
        }
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        // Removes the key from both maps, since a key may be held in either.
        synchronized (cache) {
            cache.strings.remove(key);
            cache.longs.remove(key);
            return this;
        }
    }

}
