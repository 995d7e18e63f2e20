/*
 * Runs the fragment's overflow action for a tapped row and then closes the overflow menu, logging
 * the clicked position first.
 */
package app.searchui;

import android.view.View;
import android.widget.AdapterView;

import net.garvovel.QuickSearch.app.QSApplication;

public final class FragmentOverflowItemClickListener implements AdapterView.OnItemClickListener {
    public final QuickSearchFragment fragment;

    public FragmentOverflowItemClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QSApplication.logMessage("Custom Overflow Menu; Item clicked at position: " + position);
        // The row id from FragmentMenuAdapter is the item's id, narrowed to int for
        // onMenuItemSelected. The menu is dismissed only after the action returns.
        this.fragment.onMenuItemSelected((int) id);
        this.fragment.overflowMenu.dismiss();
    }
}
