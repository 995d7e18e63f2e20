/*
 * Long-click handler that logs the event and forwards it to the activity's
 * searchEngineListAdapter, returning false so the long click is not reported as consumed.
 */
package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class EngineLongClickListener implements View.OnLongClickListener {
    public final QuickSearchMiniActivity activity;

    public EngineLongClickListener(final QuickSearchMiniActivity act) {
        activity = act;
    }

    @Override
    public final boolean onLongClick(final View view) {
        QSApplication.logMessage("Search engine button long-clicked");
        // The null parent and view make the adapter log its generic message before it opens the
        // show/hide dialog.
        activity.searchEngineListAdapter.onItemLongClick(null, null, 0, 0);
        return false;
    }
}
