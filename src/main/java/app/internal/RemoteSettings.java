/*
 * Reads remote settings as strings from the internal prefs file and parses them on demand, falling
 * back to the caller's default. applyConfig writes a SettingsUpdate into the external and internal
 * prefs files, optionally clearing them first. It can also record the update time under
 * "remsetlut" in the SDK prefs, and it then posts UpdateRunnable to the main thread.
 * incrementCounter keeps simple counters in the SDK prefs.
 */
package app.internal;

import app.compat.MainThread;
import app.compat.Prefs;
import app.compat.PrefsCache;
import app.compat.PrefsEditor;
import app.proto.Setting;
import app.proto.SettingsUpdate;
import app.protolite.ProtoLists;

/**
 * Reads and stores remote settings.
 */
public final class RemoteSettings {
    public static final class Holder {
        public static final RemoteSettings INSTANCE = new RemoteSettings();
    }

    public final LockObject lock = new LockObject();
    /**
     * Loaded from the SDK prefs when the instance is created; volatile so writes in applyConfig
     * are visible to readers on other threads.
     */
    public volatile long lastUpdate =
            Prefs.instance.getSdkPrefs().getLong("remsetlut", 0);

    /**
     * A missing key or unparsable text, such as "abc", returns defaultValue instead of throwing.
     */
    public static double getDouble(String key, double defaultValue) {
        String p = Prefs.instance.getIntPrefs().getString(key, null);
        if (p == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(p);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        String p = Prefs.instance.getIntPrefs().getString(key, null);
        if (p == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(p);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue) {
        String p = Prefs.instance.getIntPrefs().getString(key, null);
        if (p == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(p);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static String getString(String key, String defaultValue) {
        return Prefs.instance.getIntPrefs().getString(key, defaultValue);
    }

    public static void applyEdits(ProtoLists.MessageList m, PrefsEditor p) {
        for (Setting s : (Iterable<Setting>) m) {
            // A key is removed only when the delete field is both present (bit 4) and true; any
            // other setting is written with its value.
            if (((s.bitField0 & 4) == 4) && s.delete) {
                p.remove(s.key);
            } else {
                p.putString(s.key, s.value);
            }
        }
    }

    /**
     * Increments a counter stored in the SDK prefs.
     */
    public static void incrementCounter(String key) {
        PrefsCache sdkPrefs = Prefs.instance.getSdkPrefs();
        PrefsEditor ed = new PrefsEditor(sdkPrefs);
        // A missing counter starts at 0, so the first call stores 1.
        int value = sdkPrefs.getInt(key, 0);
        ed.putInt(key, value + 1);
        Prefs.applyOrCommit(ed);
    }

    /**
     * Applies a configured object to the settings.
     */
    public final void applyConfig(SettingsUpdate c) {
        // Because && binds tighter than ||, this block runs when a clear is requested or when
        // there are external edits, and is skipped otherwise.
        if (((c.bitField0 & 2) == 2) && (c.clearExtSettings) || c.extSettings.size() > 0) {
            // External settings should be cleared or changed.
            PrefsCache prefsFile = Prefs.Loader.awaitPrefs(
                    Prefs.instance.extPrefs);
            PrefsEditor ed = new PrefsEditor(prefsFile);
            // The clear is queued before the edits in the same editor, so the new values are
            // applied together with the clear in one applyOrCommit.
            if (((c.bitField0 & 2) == 2) && (c.clearExtSettings)) {
                // External settings should be cleared.
                ed.clear();
            }
            // Apply the changed setting edits.
            applyEdits(c.extSettings, ed);
            Prefs.applyOrCommit(ed);
        }
        // The internal settings follow the same rule, using bit 1 and clearIntSettings.
        if ((((c.bitField0 & 1) == 1) && (c.clearIntSettings)) || c.intSettings.size() > 0) {
            PrefsCache prefsFile = Prefs.instance.getIntPrefs();
            PrefsEditor ed = new PrefsEditor(prefsFile);
            if ((c.bitField0 & 1) == 1 && c.clearIntSettings) {
                ed.clear();
            }
            applyEdits(c.intSettings, ed);
            Prefs.applyOrCommit(ed);
        }
        // The update time is stored only when requested; otherwise lastUpdate keeps its earlier
        // value.
        if (c.storeUpdateTime) {
            lastUpdate = System.currentTimeMillis();
            PrefsCache p = Prefs.instance.getSdkPrefs();
            PrefsEditor ed = new PrefsEditor(p);
            ed.putLong("remsetlut", lastUpdate);
            Prefs.applyOrCommit(ed);
        }
        // UpdateRunnable is posted after every applyConfig, even when nothing was written.
        MainThread.postToMain(new UpdateRunnable());
    }
}
