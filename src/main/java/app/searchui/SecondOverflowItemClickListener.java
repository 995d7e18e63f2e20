/*
 * Same row handling as the main overflow listener, but for the mini activity's fallback popup. It
 * logs the position, runs handleMenuItem with the row id narrowed to int, then dismisses
 * fallbackMenuPopup rather than the overflow popup.
 */
package app.searchui;

import android.view.View;
import android.widget.AdapterView;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class SecondOverflowItemClickListener implements AdapterView.OnItemClickListener {
    public final QuickSearchMiniActivity activity;

    public SecondOverflowItemClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QSApplication.logMessage("Custom Overflow Menu; Item clicked at position: " + position);
        this.activity.handleMenuItem((int) id);
        this.activity.fallbackMenuPopup.dismiss();
    }
}
