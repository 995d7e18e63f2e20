/*
 * Resets the fragment's suggestion state whenever the search text becomes empty. The other two
 * TextWatcher callbacks do nothing.
 */
package app.searchui;

import android.text.Editable;
import android.text.TextWatcher;

import search.SuggestFetcher;
import suggest.LocationList;

public final class FragmentSearchTextWatcher implements TextWatcher {
    public final QuickSearchFragment fragment;

    public FragmentSearchTextWatcher(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only the empty case is handled. The suggestion adapter is rebuilt, any cached location
        // entries are cleared and resultCount is zeroed, so nothing from the previous query stays
        // in the engine model. A null location list is skipped.
        if (s.length() == 0) {
            this.fragment.setupSuggestionAdapter();
            SuggestFetcher model = this.fragment.engineModel;
            LocationList list = model.locations;
            if (list != null) {
                list.entries.clear();
            }
            model.resultCount = 0;
        }
    }
}
