/*
 * Click handler that empties the held activity's searchField by setting its text to an empty
 * string whenever the bound view is clicked.
 */
package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class ClearSearchClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public ClearSearchClickListener(final QuickSearchMiniActivity act) {
        activity = act;
    }

    @Override
    public final void onClick(final View view) {
        activity.searchField.setText("");
    }
}
