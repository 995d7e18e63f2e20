/*
 * One pass of install polling. It walks a copy of the tracked installs and compares each record's
 * state with the package's install time from InstallInfo.CachedInstallTime. On a change it queues
 * an event and stores the new state: 0 to 1 when the package appears, 1 to 2 when it disappears,
 * and removal after 26 hours. A newly seen package may be launched at once or after a delay. The
 * shortest poll interval over all packages goes to SendEventsTask, which uploads the queue,
 * reschedules and then runs onDone.
 */
package app.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;

import app.compat.AppContext;
import app.compat.MainThread;
import app.proto.EventRecord;
import app.proto.InstallRecord;
import com.appbrain.ads.UrlPolicy;

public final class InstallTrackingTask implements Runnable {
    public final EventTracker tracker;
    public final Runnable onDone;

    public InstallTrackingTask(EventTracker eventTracker, Runnable onDone) {
        tracker = eventTracker;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        ProtoStorage.InstallTrackingMap<InstallRecord> installMap = tracker.store.trackedInstalls;
        // size() calls load, so the map is read from preferences here, before any entry is used.
        installMap.size();


        final long now = System.currentTimeMillis();
        long nextDelay = Long.MAX_VALUE;
        // Iterating a copy lets the loop put into and remove from installMap without a
        // ConcurrentModificationException from the live HashMap view.
        HashSet<Map.Entry<String, InstallRecord>> installCopy =
                new HashSet<Map.Entry<String, InstallRecord>>(installMap.entrySet());

        for (Map.Entry<String, InstallRecord> entry : installCopy) {
            final String packageName = entry.getKey();
            InstallRecord protoInstall = entry.getValue();

            long timeSince = now - protoInstall.installTime;
            // An install time ahead of now, as after a clock change, is reset to now and saved, so
            // the record counts as brand new with delta 0.
            if (timeSince < 0) {
                // Install time is in the future
                InstallRecord.Builder timeBuilder = (InstallRecord.Builder) protoInstall.toBuilder();
                timeBuilder.copyOnWrite();
                InstallRecord timeRecord = (InstallRecord) timeBuilder.instance;
                timeRecord.bitField0_ |= 2;
                timeRecord.installTime = now;
                protoInstall = (InstallRecord) timeBuilder.build();
                installMap.put(packageName, protoInstall);
                timeSince = 0;
            }

            int state = protoInstall.state;

            InstallInfo.CachedInstallTime appInstallTime =
                    new InstallInfo.CachedInstallTime(packageName);

            // The package is present while the record is still in state 0. A type 2 event carrying
            // the package's install time (bit 0x100) is queued, the record moves to state 1, and
            // the "ow_inst" counter is incremented.
            if (state == 0 && appInstallTime.getInstallTime() != null) {
                String timeDeltaString = InstallInfo.formatTimeDelta(protoInstall.installTime, timeSince);
                EventRecord.Builder eventBuilder = EventTracker
                        .createEvent(packageName, 2,
                                protoInstall.impressionId, timeDeltaString);
                // Save install time of package
                long installTime = appInstallTime.getInstallTime();
                eventBuilder.copyOnWrite();
                EventRecord event = (EventRecord) eventBuilder.instance;
                event.bitField0_ |= 0x100;
                event.installTime = installTime;

                EventTracker.EventTrackerHolder.instance.pendingEvents.add((EventRecord) eventBuilder.build());

                // Mark package as installed
                InstallRecord.Builder stateBuilder = (InstallRecord.Builder) protoInstall.toBuilder();
                stateBuilder.copyOnWrite();
                InstallRecord stateRecord = (InstallRecord) stateBuilder.instance;
                stateRecord.bitField0_ |= 1;
                stateRecord.state = 1;
                protoInstall = (InstallRecord) stateBuilder.build();
                installMap.put(packageName, protoInstall);

                // Increment install tracking counter
                RemoteSettings.incrementCounter("ow_inst");
                // Check if we should open the app right away
                if (TextUtils.equals(UrlPolicy.get(protoInstall.startTime, "as"), "1")) {
                    long maxTime = RemoteSettings.getInt("asmd", 15 * 60) * 1000L;
                    long minTime = RemoteSettings.getInt("asmind", 1 * 60) * 1000L;
                    if (timeSince < maxTime) {
                        long waitThisLong = minTime - timeSince;
                        if (waitThisLong > 0) {
                            MainThread.postToMainDelayed(new LaunchAppRunnable(packageName), waitThisLong);
                        } else {
                            Context context = AppContext.context;
                            // A package without a launch intent, or any failure to look one up or
                            // to start it, silently skips the launch.
                            Intent intent = null;
                            try {
                                intent = AppContext.get().getPackageManager()
                                        .getLaunchIntentForPackage(packageName);
                            } catch (Exception e) {
                                // ignore
                            }
                            if (intent != null) {
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            } else if (state == 1 &&
                    appInstallTime.getInstallTime() == null) {
                String timeDeltaString = InstallInfo.formatTimeDelta(protoInstall.installTime, timeSince);
                EventTracker.EventTrackerHolder.instance.addEvent(packageName,
                        3,
                        protoInstall.impressionId, timeDeltaString, false);
                // Install state
                InstallRecord.Builder stateBuilder = (InstallRecord.Builder) protoInstall.toBuilder();
                stateBuilder.copyOnWrite();
                InstallRecord stateRecord = (InstallRecord) stateBuilder.instance;
                stateRecord.bitField0_ |= 1;
                stateRecord.state = 2;
                protoInstall = (InstallRecord) stateBuilder.build();
                installMap.put(packageName, protoInstall);
            }
            // The interval depends on age: under 5 min it is 30 s, under 15 min 2 min, under 1 h
            // the 5 min default, and under 26 h 30 min. A delta of 10 min polls every 2 min.
            long pollInterval = 5 * 60 * 1000L;
            if (timeSince < pollInterval) {
                // For the first 5 minutes, check the package every 30s
                pollInterval = 30 * 1000L;
            } else if (timeSince < 15 * 60 * 1000L) {
                // Check every 2 min until 15 minutes have passed
                pollInterval = 2 * 60 * 1000L;
            } else if (timeSince < 60 * 60 * 1000L) {
                // Check every 5 min until one hour has passed
            } else if (timeSince < 26 * 60 * 60 * 1000L) {
                pollInterval = 30 * 60 * 1000L;
            } else {
                // After 26 hours, erase package data
                String timeDeltaString = InstallInfo.formatTimeDelta(protoInstall.installTime, timeSince);
                // Past 26 h, a final type 4 event records whether the package is installed and the
                // record is removed. MAX_VALUE keeps this package out of the minimum.
                EventTracker.EventTrackerHolder.instance.addEvent(packageName,
                        4,
                        protoInstall.impressionId, timeDeltaString, (appInstallTime.getInstallTime() != null));
                installMap.remove(packageName);
                // No more work to be done on this package
                pollInterval = Long.MAX_VALUE;
            }
            // The next run follows the most urgent package: packages due in 30 s and in 30 min
            // give 30 s.
            nextDelay = Math.min(nextDelay, pollInterval);
        }
        if (nextDelay != Long.MAX_VALUE) {
            Long.toString(nextDelay);
        }
        // -1 means that no package needs another check
        if (nextDelay == Long.MAX_VALUE) {
            // -1 also results when the map was empty.
            nextDelay = -1;
        }
        // onDone is handed on and runs only after sending finishes, in
        // SendEventsTask.onPostExecute.
        SendEventsTask sendEventsTask = new SendEventsTask(tracker, nextDelay, onDone);
        sendEventsTask.execute(new Void[0]);
    }
}
