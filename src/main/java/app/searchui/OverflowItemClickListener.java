/*
 * Runs the mini activity's menu action for a tapped overflow row and then closes the overflow
 * popup, logging the position first.
 */
package app.searchui;

import android.view.View;
import android.widget.AdapterView;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class OverflowItemClickListener implements AdapterView.OnItemClickListener {
    public final QuickSearchMiniActivity activity;

    public OverflowItemClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QSApplication.logMessage("Custom Overflow Menu; Item clicked at position: " + position);
        // id is the item id reported by the row adapter, narrowed to int for handleMenuItem. The
        // popup closes only after handleMenuItem returns.
        this.activity.handleMenuItem((int) id);
        this.activity.overflowMenuPopup.dismiss();
    }
}
