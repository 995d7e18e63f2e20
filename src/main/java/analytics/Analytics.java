package analytics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

import search.SearchEngineManager;

/**
 * App-wide event logging, and the record of launched searches in the search history table.
 * Events are dropped until QSApplication has set firebaseAnalytics.
 */
public final class Analytics {
    /**
     * Stays null until QSApplication assigns it. While it is null, logEvent, logEventWithDetail
     * and logActivityEvent return without sending anything.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public static void logEvent(String event, String label) {
        logEventWithDetail(event, label, null);
    }

    /**
     * The event always carries a "label" parameter. The "detail" parameter is left out entirely
     * when detail is null, rather than sent as an empty value.
     */
    public static void logEventWithDetail(String event, String label, String detail) {
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putString("label", label);
        if (detail != null) params.putString("detail", detail);
        firebaseAnalytics.logEvent(event, params);
    }

    public static void logActivityEvent(Activity activity, String screenName) {
        if (firebaseAnalytics == null) return;
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    /** Stores a launched search as one row of the search history table. */
    public static void logSearchQuery(int engineId, Activity activity, String query) {
        // engineId must be a key of SearchEngineManager.engines. Each row stores both the engine
        // id and the engine's source name.
        ContentValues values = new ContentValues();
        values.put("search_query", query);
        values.put("search_engine", SearchEngineManager.engines.get(engineId).sourceName);
        values.put("search_engine_id", engineId);
        values.put("date_unix_millis", System.currentTimeMillis());
        values.put("locale", Locale.getDefault().toString());
        // Stored as 1 or 0 rather than as a boolean.
        values.put("custom_locale_used", QSApplication.customLocale != null ? 1 : 0);
        activity.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, values);
    }

    /**
     * Each id is deleted through its own item URI, one provider call per id. An empty array
     * deletes nothing.
     */
    public static void deleteHistoryItems(Context context, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        for (long id : ids) {
            resolver.delete(ContentUris.withAppendedId(SearchHistoryContentProvider.CONTENT_URI, id), null, null);
        }
    }

    /**
     * Selection for the history rows whose query contains the filter. The filter goes in as the
     * selection argument: "%" + filter + "%".
     */
    public static String toSelection(String filter) {
        return "search_query LIKE ?";
    }
}
