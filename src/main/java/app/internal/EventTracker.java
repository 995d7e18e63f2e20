/*
 * Builds EventRecord protos and queues them in a list that is written to preferences on each
 * change, for SendEventsTask to send later. The single instance lives in EventTrackerHolder, and
 * InstallTrackingTask reaches pendingEvents and store through it. recordInstall starts tracking a
 * package in the store's install map. It records events for that start and for any earlier
 * unresolved attempt, then asks JobAlarmScheduler for a run with delay 0. createEvent fills the
 * fields every event shares, and addEvent adds the success flag where it applies and appends the
 * result.
 */
package app.internal;

import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

import app.enums.ProtoEnums;
import app.proto.EventRecord;
import app.proto.InstallRecord;

/**
 * Class to send event to the server.
 */
public final class EventTracker {
    /**
     * The instance is created once, when the holder class is first initialised on access to
     * instance.
     */
    public static final class EventTrackerHolder {
        public static final EventTracker instance = new EventTracker();
    }

    /**
     * Wrapped in Collections.synchronizedList so that single calls from different threads do not
     * interleave; each add loads the list, trims it to 32 and rewrites the stored string.
     */
    public final List<EventRecord> pendingEvents;
    public final InstallInfo store;

    public EventTracker() {
        store = new InstallInfo();
        // List of pending events is stored persistently
        pendingEvents = Collections.synchronizedList(new ProtoStorage
                .SendAppEventList<EventRecord>(EventRecord.DEFAULT.getParserForType()));
    }

    /**
     * Each setter calls copyOnWrite, re-reads proto.instance, sets the field's presence bit in
     * bitField0_ and then the field. The bits are 2 package, 4 action, 0x10 time since boot, 8
     * wall-clock time, 0x20 impression id and 0x40 time delta. getClass on a null string throws
     * NullPointerException, so all three strings are required.
     */
    public static EventRecord.Builder createEvent(String packageName, int failedAction,
                                               String impressionId, String timeDeltaString) {
        EventRecord.Builder proto = (EventRecord.Builder) EventRecord.DEFAULT.toBuilder();
        proto.copyOnWrite();
        EventRecord event = (EventRecord) proto.instance;
        // null check
        packageName.getClass();
        event.bitField0_ |= 2;
        event.packageName = packageName;
        proto.copyOnWrite();
        event = (EventRecord) proto.instance;
        // An action of zero is rejected with NullPointerException before ProtoEnums.getNumber
        // converts the value.
        if (failedAction == 0) {
            throw new NullPointerException();
        }
        event.bitField0_ |= 4;
        event.failedAction = ProtoEnums.getNumber(failedAction);
        long ac = SystemClock.elapsedRealtime();
        proto.copyOnWrite();
        event = (EventRecord) proto.instance;
        event.bitField0_ |= 0x10;
        event.activityCount = ac;
        long ts = System.currentTimeMillis();
        proto.copyOnWrite();
        event = (EventRecord) proto.instance;
        event.bitField0_ |= 8;
        event.tsMs = ts;
        proto.copyOnWrite();
        event = (EventRecord) proto.instance;
        impressionId.getClass();
        event.bitField0_ |= 0x20;
        event.impressionId = impressionId;
        proto.copyOnWrite();
        event = (EventRecord) proto.instance;
        timeDeltaString.getClass();
        event.bitField0_ |= 0x40;
        event.timeSince = timeDeltaString;
        return proto;
    }

    /**
     * Starts tracking the install of a package and queues an event about it.
     */
    public void recordInstall(final String packageName, final String impressionId,
                       final String startTimeString) {

        ProtoStorage.InstallTrackingMap<InstallRecord> installMap = store.trackedInstalls;
        InstallRecord installTrackingInfo = installMap.get(packageName);
        // A package in state 1 or 2 is already being followed. Only a job run is requested; no
        // event is written and the record is not replaced.
        if (installTrackingInfo != null && (installTrackingInfo.state == 1 ||
                installTrackingInfo.state == 2)) {
            JobAlarmScheduler.schedule(0);
            return;
        } else if (installTrackingInfo != null && installTrackingInfo.state == 0) {
            long now = System.currentTimeMillis();
            long previousTime = installTrackingInfo.installTime;
            long timeSince = now - previousTime;
            // A negative delta, as when the wall clock is set back, is clamped to 0 and keeps now
            // as the base. Otherwise the base becomes the stored time: installTime 1000 and now
            // 4000 give base 1000 and delta 3000.
            if (timeSince < 0) {
                timeSince = 0;
            } else {
                now = previousTime;
            }
            String timeDeltaString = InstallInfo.formatTimeDelta(now, timeSince);
            EventTrackerHolder.instance.addEvent(packageName, 7,
                    installTrackingInfo.impressionId, timeDeltaString, false);
        }

        EventTrackerHolder.instance.addEvent(packageName, 1,
                impressionId, startTimeString, false);

        // The new record starts in state 0 with the current time and replaces any earlier one; put
        // saves the whole map to preferences.
        InstallRecord.Builder installBuilder = (InstallRecord.Builder) InstallRecord.DEFAULT.toBuilder();
        long installTime = System.currentTimeMillis();
        installBuilder.copyOnWrite();
        InstallRecord record = (InstallRecord) installBuilder.instance;
        record.bitField0_ |= 2;
        record.installTime = installTime;
        installBuilder.copyOnWrite();
        record = (InstallRecord) installBuilder.instance;
        record.bitField0_ |= 1;
        record.state = 0;
        installBuilder.copyOnWrite();
        record = (InstallRecord) installBuilder.instance;
        impressionId.getClass();
        record.bitField0_ |= 4;
        record.impressionId = impressionId;
        installBuilder.copyOnWrite();
        record = (InstallRecord) installBuilder.instance;
        startTimeString.getClass();
        record.bitField0_ |= 8;
        record.startTime = startTimeString;

        installMap.put(packageName, (InstallRecord) installBuilder.build());
        JobAlarmScheduler.schedule(0);
    }


    public void addEvent(String packageName, int failedAction, String impressionId, String timeDeltaString,
                         boolean success) {
        EventRecord.Builder eventBuilder = createEvent(packageName, failedAction,
                impressionId, timeDeltaString);
        // Only type 4 events carry the success bit 0x80, and only when success is true; all other
        // events leave it unset.
        if (failedAction == 4 && success) {
            // Flag that the package is installed
            eventBuilder.copyOnWrite();
            EventRecord event = (EventRecord) eventBuilder.instance;
            event.bitField0_ |= 0x80;
            event.success = true;
        }

        EventRecord proto = (EventRecord) eventBuilder.build();

        pendingEvents.add(proto);
    }
}
