package app.internal;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Task that tracks when an activity is resumed.
 */
public final class ActivityResumeTask implements Runnable {
    /**
     * Session bookkeeping: each resumed activity is added, and timing changes only on the move
     * from no activities to one.
     */
    public final InstantAppSupport session;
    public final Activity activity;

    public ActivityResumeTask(InstantAppSupport session, Activity activity) {
        this.session = session;
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (session) {
            // If this is the first activity that has been resumed, set start time to now.
            // If there has been more than 30 minutes since the last activity has been paused,
            // reset starttime to now, otherwise leave it.
            boolean hadActivities = session.hasActivities();
            session.activities.add(activity);
            if (!hadActivities) {
                long now = SystemClock.elapsedRealtime();
                long start = 0;
                // A new session starts on the first resume ever, or when the last pause was over
                // 30 min ago by elapsed realtime. lastPauseTime -1 means no pause has been
                // recorded.
                if (session.sessionStartTime == 0L) {
                    start = now;
                } else if (session.lastPauseTime != -1 &&
                        session.lastPauseTime < now - 30 * 60 * 1000L) {
                    start = now;
                }
                if (start > 0L) {
                    // The start time is wall-clock, while the resume and pause times use
                    // elapsedRealtime.
                    session.sessionStartTime = System.currentTimeMillis();
                    session.sessionDuration = 0L;
                }
                session.lastResumeTime = now;
                session.lastPauseTime = -1L;
            }
        }
    }
}
