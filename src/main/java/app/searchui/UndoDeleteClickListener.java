package app.searchui;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import analytics.Analytics;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

/**
 * Reinserts the most recently swiped-away history entry and reloads the list.
 */
public final class UndoDeleteClickListener implements View.OnClickListener {
    public final RecentSearchHistoryFragment.HistoryAdapter holder;

    public UndoDeleteClickListener(RecentSearchHistoryFragment.HistoryAdapter holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("History_Action", "Undo_Swipe_Delete_History_Item");

        RecentSearchHistoryFragment.HistoryAdapter holder = this.holder;
        Context context = holder.fragment.getActivity().getApplicationContext();

        // Only the single stored deletedEntry can be restored.
        RecentSearchHistoryFragment.HistoryAdapter.SearchHistoryEntry entry = holder.deletedEntry;
        String query = entry.query;
        int engineId = entry.engineId;
        String engine = entry.engineName;
        long date = entry.date;
        String locale = entry.locale;
        int customLocale = entry.customLocaleUsed;

        ContentValues values = new ContentValues();
        values.put("search_query", query);
        values.put("search_engine_id", engineId);
        values.put("search_engine", engine);
        values.put("date_unix_millis", date);
        values.put("locale", locale);
        values.put("custom_locale_used", customLocale);

        // The row is inserted through the content provider, so resolver observers also see it.
        Uri uri = Uri.parse(SearchHistoryContentProvider.CONTENT_URI.toString());
        context.getContentResolver().insert(uri, values);

        // Reload after the insert so the list shows the restored row.
        holder.reload();
    }
}
