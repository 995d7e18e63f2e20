/*
 * Uploads the pending event queue in the background, then schedules the next job run.
 * doInBackground sends each queued event under the tracker's lock and removes it once a non-null
 * response parses; the first exception stops the pass. onPostExecute turns the planned delay into
 * a bounded retry delay on failure, hands it to JobAlarmScheduler and then runs onDone.
 */
package app.internal;

import com.google.protobuf.Parser;

import java.util.List;

import app.api.ApiClient;
import app.compat.AsyncTask2;
import app.compat.ErrorReporter;
import app.proto.EventRecord;
import app.proto.EventResponse;

public final class SendEventsTask extends AsyncTask2<Void, Void, Boolean> {
    public final EventTracker tracker;
    public final long delay;
    public final Runnable onDone;

    public SendEventsTask(EventTracker eventTracker, long delay, Runnable runnable) {
        tracker = eventTracker;
        this.delay = delay;
        onDone = runnable;
    }

    @Override
    public Boolean doInBackground() {
        // Locking the tracker stops two tasks for the same tracker from sending the queue at the
        // same time.
        synchronized (tracker) {
            List<EventRecord> list = tracker.pendingEvents;
            // The array snapshot lets the loop remove sent events from the live list without
            // disturbing the iteration.
            EventRecord[] eventsCopy = list.toArray(new EventRecord[0]);

            for (EventRecord protoEvent : eventsCopy) {
                EventResponse responseProto;
                try {
                    final ApiClient client = ApiFactory.get();
                    Parser parser = EventResponse.DEFAULT.getParserForType();
                    byte[] response = client.send(protoEvent, "ev");
                    responseProto = (EventResponse) (response == null ? null : parser.parseFrom(response));
                } catch (Exception e) {
                    // Any exception ends the pass with false; this event and all later ones stay
                    // queued.
                    return false;
                }
                // A null response keeps the event queued for the next run without marking the pass
                // as failed.
                if (responseProto == null) {
                    ErrorReporter.reportIllegalState("Empty response saving SendAppEvent");
                } else {
                    // The server answered, so the event no longer needs to be kept
                    tracker.pendingEvents.remove(protoEvent);
                }
            }
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        long nextDelay = delay;
        // On failure, a delay of -1 or above 450000 ms becomes 450000, so a retry is always
        // planned: 30000 stays, while 1800000 and -1 become 450000. On success the delay, -1
        // included, passes through unchanged.
        if (!result) {
            // Retry following interval
            if (nextDelay < 0 || nextDelay > 450000) {
                final long DEFAULT_TIMEOUT_DELAY_INTERVAL_MS = 450000;
                // 7.5m delay to retry next
                nextDelay = DEFAULT_TIMEOUT_DELAY_INTERVAL_MS;
            }
        }
        JobAlarmScheduler.schedule(nextDelay);
        onDone.run();
    }

}
