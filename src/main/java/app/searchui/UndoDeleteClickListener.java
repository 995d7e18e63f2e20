/*
 * Undoes a swipe-delete in the history list. It writes the adapter's last deleted entry back
 * through the history content provider and then reloads the adapter.
 */
package app.searchui;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import analytics.Analytics;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

public final class UndoDeleteClickListener implements View.OnClickListener {
    public final RecentSearchHistoryFragment.HistoryAdapter adapter;

    public UndoDeleteClickListener(RecentSearchHistoryFragment.HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("History_Action", "Undo_Swipe_Delete_History_Item");

        Context context = adapter.fragment.getActivity().getApplicationContext();

        // deletedEntry must be set before this runs; if it is null, the first field read throws.
        RecentSearchHistoryFragment.HistoryAdapter.SearchHistoryEntry entry = adapter.deletedEntry;

        // Every stored column is copied from the entry, including the original timestamp and the
        // locale fields. The restored row therefore matches the deleted one instead of taking the
        // time of the undo.
        ContentValues values = new ContentValues();
        values.put("search_query", entry.query);
        values.put("search_engine_id", entry.engineId);
        values.put("search_engine", entry.engineName);
        values.put("date_unix_millis", entry.date);
        values.put("locale", entry.locale);
        values.put("custom_locale_used", entry.customLocaleUsed);

        context.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, values);

        // Reloading after the insert lets the list pick up the restored row.
        adapter.reload();
    }
}
