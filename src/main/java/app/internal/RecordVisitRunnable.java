/*
 * Records that an activity became visible by adding it to the tracker's activity set. It works out
 * how long ago the stored leave timestamp was, then clears the legacy timestamp. On a fresh
 * (non-resumed) visit, it asks PromptManager to show prompt 1, filtered by that elapsed time.
 */
package app.internal;

import android.app.Activity;

import app.compat.Prefs;
import app.compat.PrefsCache;

/**
 * Runnable for recording visits.
 */
public final class RecordVisitRunnable implements Runnable {
    public final boolean resumed;
    public final TimestampMigration tracker;
    public final Activity activity;

    public RecordVisitRunnable(
            TimestampMigration tracker, Activity activity, boolean resumed) {
        this.tracker = tracker;
        this.activity = activity;
        this.resumed = resumed;
    }

    @Override
    public final void run() {
        RemoteSettings rs = RemoteSettings.Holder.INSTANCE;
        PrefsCache sdkPrefs = Prefs.instance.getSdkPrefs();
        long timeDiff = 0;
        // This timestamp is written by RemoveActivityRunnable when the last tracked activity is
        // removed.
        long t = sdkPrefs.getLong(
                "usrcmbtr_timestamp", 0);
        // A stored 0 means no timestamp, so timeDiff stays 0. Otherwise it is wall-clock
        // milliseconds since then, e.g. 90000 if the timestamp is 90 s old.
        if (t != 0) {
            timeDiff = System.currentTimeMillis() - t;
        }
        tracker.activities.add(activity);
        // The time difference is read before this clear, so it is not lost.
        TimestampMigration.clearLegacyTimestamp();
        // Only fresh visits reach the prompt; resumed visits just register the activity.
        if (!resumed) {
            PromptManager.Holder.INSTANCE.show(
                    activity,
                    1,
                    new TimestampMigration.AgeFilter(timeDiff));
        }
    }
}
