/*
 * Click handler that reads the fragment's current searchField text and passes it to launchSearch
 * with true and the source tag From_UI_Search_Button.
 */
package app.searchui;

import android.view.View;

public final class SearchButtonClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public SearchButtonClickListener(final QuickSearchFragment searchFragment) {
        fragment = searchFragment;
    }

    @Override
    public final void onClick(final View v) {
        QuickSearchFragment.launchSearch(fragment, fragment.searchField.getText().toString(), true, "From_UI_Search_Button");
    }
}
