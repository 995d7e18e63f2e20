/*
 * Delivers one interstitial event to the listener entry stored in ClickTracker.listeners under an
 * id. The event type is mapped through ClickTracker.EventCases.INDEX to one of four cases. The
 * entry's loaded and clicked flags let onLoaded and onClicked fire at most once per entry. Cases 2
 * and 4 finish by removing the entry, so any later event for that id takes the unknown-id path.
 */
package app.internal;

import com.google.android.gms.internal.measurement.f2_2;

import app.compat.ErrorReporter;
import app.events.EventTypes;
import app.listeners.InterstitialListener;

/**
 * Event dispatcher runnable for interstitials.
 */
public final class EventDispatcher implements Runnable {
    public final int eventType;
    public final int listenerId;

    public EventDispatcher(int listenerId, int eventType) {
        this.eventType = eventType;
        this.listenerId = listenerId;
    }

    @Override
    public final void run() {
        ClickTracker.Listener l = (ClickTracker.Listener) ClickTracker.listeners.get(listenerId);
        // An id that was never registered or was already removed is reported with the event name
        // and id, and no callback runs.
        if (l == null) {
            ErrorReporter.reportErrorMessage("Event listener ID unknown: "
                    + f2_2.g(eventType) + " id " + listenerId);
            return;
        }
        try {
            InterstitialListener listener = l.listener;
            switch (ClickTracker.EventCases.INDEX[EventTypes.ordinal(eventType)]) {
                case 1:
                    if (!l.loaded) {
                        l.loaded = true;
                        listener.onLoaded();
                    }
                    break;
                case 2:
                    try {
                        // Before a successful load this case means the load failed, so the
                        // listener gets onLoadError instead of onClosed.
                        if (l.loaded) {
                            listener.onClosed(l.clicked);
                        } else {
                            listener.onLoadError(InterstitialListener.LoadError.ERROR);
                        }
                    } finally {
                        // The finally block removes the entry even if the listener callback
                        // throws; the outer catch then prints the throwable.
                        ClickTracker.listeners.remove(listenerId);
                    }
                    break;
                case 3:
                    if (!l.clicked) {
                        l.clicked = true;
                        listener.onClicked();
                    }
                    break;
                case 4:
                    try {
                        listener.onClosed(l.clicked);
                    } finally {
                        ClickTracker.listeners.remove(listenerId);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // Exceptions from listener callbacks are printed and swallowed, so they do not reach
            // whatever runs this runnable.
            t.printStackTrace();
        }
    }
}
