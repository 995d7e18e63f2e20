/*
 * Removes an activity from the tracker's activity set when it stops. Once the set is empty, it
 * stores the current time as "usrcmbtr_timestamp", which RecordVisitRunnable later reads to
 * measure how long the user was away.
 */
package app.internal;

import android.app.Activity;

import app.compat.Prefs;
import app.compat.PrefsCache;
import app.compat.PrefsEditor;

/**
 * Runnable that removes an activity when stopping.
 */
public final class RemoveActivityRunnable implements Runnable {
    public final Activity activity;
    public final TimestampMigration tracker;

    public RemoveActivityRunnable(TimestampMigration tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public final void run() {
        tracker.activities.remove(activity);
        // The timestamp is written only when the last tracked activity leaves, not when switching
        // between tracked activities.
        if (tracker.activities.isEmpty()) {
            // No tracked activities are left; store the timestamp if none is set yet.
            RemoteSettings rs = RemoteSettings.Holder.INSTANCE;
            PrefsCache sdkPrefs =
                    Prefs.instance.getSdkPrefs();
            long t = sdkPrefs.getLong(
                    "usrcmbtr_timestamp", 0);
            // An existing non-zero timestamp is kept, so the earliest departure time is preserved
            // until it is cleared.
            if (t == 0) {
                PrefsEditor ed = new PrefsEditor(sdkPrefs);
                ed.putLong("usrcmbtr_timestamp",
                        System.currentTimeMillis());
                Prefs.applyOrCommit(ed);
            }
        }
    }
}
