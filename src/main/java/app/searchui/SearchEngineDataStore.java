package app.searchui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import database.SearchHistoryDbHelper;
import net.garvovel.QuickSearch.app.QSApplication;
import search.SearchEngineManager;

/**
 * Warms, off the main thread, the data a search screen reads when the user starts typing or
 * switches engines: the logo and favicon of every engine in the visible list are decoded once,
 * so the resource cache already holds them, and the search history database is opened, so the
 * first history lookup for suggestions does not have to. applyTo then reports the result on the
 * main thread for the screen that asked.
 */
public final class SearchEngineDataStore {
    public final Context context;
    /**
     * Written by loadData on the background thread and read by applyTo on the main thread. Neither
     * field is volatile, so applyTo must be ordered after loadData by whatever hands the result
     * over.
     */
    public int warmedImages;
    public boolean historyOpened;

    public SearchEngineDataStore(Context context) {
        // Keeps the application context, so a store handed to a background thread does not hold on
        // to the activity that created it.
        this.context = context.getApplicationContext();
    }

    /** Runs on a background thread. */
    public void loadData() {
        // A copy, because the main thread may reorder the list meanwhile.
        for (int engineId : new ArrayList<>(SearchEngineManager.engineOrder)) {
            SearchEngineManager.SearchEngine engine = SearchEngineManager.engines.get(engineId);
            // engineOrder may hold an id with no entry in engines; such ids are skipped.
            if (engine == null) continue;
            // Each engine adds 0 to 2, so five engines give at most 10.
            if (ContextCompat.getDrawable(context, engine.logoRes) != null) warmedImages++;
            if (ContextCompat.getDrawable(context, engine.faviconRes) != null) warmedImages++;
        }
        try {
            SearchHistoryDbHelper.getInstance(context).getReadableDatabase();
            historyOpened = true;
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Runs on the main thread, once loadData has finished. */
    public void applyTo(Activity activity) {
        QSApplication.logMessage(activity.getClass().getSimpleName() + ": engine data warmed, "
                + warmedImages + " images, history database " + (historyOpened ? "open" : "not available"));
    }
}
