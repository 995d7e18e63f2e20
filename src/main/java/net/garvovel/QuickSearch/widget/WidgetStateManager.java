package net.garvovel.QuickSearch.widget;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import search.SearchEngineManager;

/**
 * Keeps the search engine chosen for each widget
 */
public final class WidgetStateManager {

    /** File holding the serialized map of widget ids to engine ids. */
    static final String SERIALIZED_FILENAME = "widget_state_serialized.binary";

    /**
     * Stays true from scheduling until the write begins, so changes made in that time are folded
     * into one write.
     */
    public static boolean saveScheduled;
    /**
     * Null until loaded; the callers skip updates while it is null.
     */
    public static HashMap<Integer, Integer> widgetEngineIds;

    /**
     * Returns the list position of the widget's engine, falling back to the position of engine 0,
     * or to 0 when engine 0 is absent.
     */
    public static int findEngineIndex(int appWidgetId) {

        Integer engineId;
        int firstOrderPosition = 0, newIndex = -1;

        if (widgetEngineIds != null) {
            engineId = widgetEngineIds.get(appWidgetId);
        }
        else {
            engineId = 0;
        }

        if (engineId == null) {
            engineId = 0;
        }

        // Determine the current engine's order
        for (int i = 0; newIndex == -1 && i < SearchEngineManager.engineOrder.size(); i++) {
            int engineInOrder = SearchEngineManager.engineOrder.get(i).intValue();
            if (engineInOrder == engineId) {
                newIndex = i;
            }
            if (engineInOrder == 0) firstOrderPosition = i;
        }

        // Reset to default if search engine is invalid
        if (newIndex == -1) {
            newIndex = firstOrderPosition;
        }

        return newIndex;
    }

    public static void logWidgetIds() {
        if (widgetEngineIds == null) {
            FirebaseCrashlytics.getInstance().setCustomKey("Widgets on Home Screen", "[UNKNOWN]");
        }
        else {
            // Now log the whole thing
            StringBuilder msg = new StringBuilder();
            for (Map.Entry<Integer,Integer> entry : widgetEngineIds.entrySet()) {
                // Only the engine ids are logged, not the widget ids.
                msg.append(entry.getValue()).append(", ");
            }
            FirebaseCrashlytics.getInstance().setCustomKey("Widgets on Home Screen", widgetEngineIds.size() + " widgets, with IDs: " + msg.toString());
        }
    }

    public static void scheduleSave(Context appContext) {
        if (!saveScheduled) {
            saveScheduled = true;
            // Save a few seconds later, once for all changes made meanwhile
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the write, so a change made during the write schedules
                    // another save, and a failed write does not block later saves.
                    saveScheduled = false;
                    // Write the widget id to engine id map to the file
                    try (
                            FileOutputStream fos = appContext.openFileOutput(SERIALIZED_FILENAME, Context.MODE_PRIVATE);
                            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        // A null map is written as a null object.
                        oos.writeObject(widgetEngineIds);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        // Produce a log of widget IDs found
                        logWidgetIds();
                    }
                }
            }, 3000);
        }
    }
}
