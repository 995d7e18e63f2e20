/*
 * Search-button handler for the mini activity that launches the current search-field text in the
 * browser. It passes true as the flag, where the dialog button passes false, and tags the source
 * as the UI search button.
 */
package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MiniSearchClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public MiniSearchClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        QuickSearchMiniActivity.launchSearchInBrowser(
                this.activity, this.activity.searchField.getText().toString(),
                true, "From_UI_Search_Button");
    }
}
