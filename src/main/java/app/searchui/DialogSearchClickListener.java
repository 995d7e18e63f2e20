/*
 * Dialog button handler that launches the mini activity's current search-field text in the
 * browser. It passes false as the flag, where the search-button listener passes true, and tags the
 * source as the UI search button.
 */
package app.searchui;

import android.content.DialogInterface;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class DialogSearchClickListener implements DialogInterface.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public DialogSearchClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        QuickSearchMiniActivity.launchSearchInBrowser(
                this.activity, this.activity.searchField.getText().toString(),
                false, "From_UI_Search_Button");
    }
}
