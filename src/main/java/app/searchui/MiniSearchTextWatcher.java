/*
 * Resets the mini activity's suggestions when the search field becomes empty. The before-change
 * and on-change callbacks are empty, so the work runs once per edit, after the text is updated.
 */
package app.searchui;

import android.text.Editable;
import android.text.TextWatcher;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;
import search.SuggestFetcher;

public final class MiniSearchTextWatcher implements TextWatcher {
    public final QuickSearchMiniActivity activity;

    public MiniSearchTextWatcher(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // On empty text, setupSuggestions runs first. Then any cached location entries on
        // SUGGEST_FETCHER are cleared and its resultCount is set to zero, so no results from the
        // earlier query remain.
        if (s.length() == 0) {
            this.activity.setupSuggestions();
            SuggestFetcher fetcher = this.activity.SUGGEST_FETCHER;
            if (fetcher.locations != null) {
                fetcher.locations.entries.clear();
            }
            fetcher.resultCount = 0;
        }
    }
}
