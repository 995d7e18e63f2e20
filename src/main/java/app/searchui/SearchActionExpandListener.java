/*
 * Chooses how the history fragment's search bar goes away when its search action collapses, based
 * on the searchBarAnimation preference and the platform version. Expanding is always allowed.
 */
package app.searchui;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import net.garvovel.QuickSearch.R;

public final class SearchActionExpandListener implements MenuItem.OnActionExpandListener {
    public final RecentSearchHistoryFragment fragment;

    public SearchActionExpandListener(RecentSearchHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        String[] animValues = fragment.getResources().getStringArray(R.array.search_bar_animation_pref_values);
        // The first value in the preference array is the default and the only value that selects
        // animateSearchBar.
        String selectedAnim = prefs.getString("searchBarAnimation", animValues[0]);

        // Below Lollipop, or with any other stored value, the bar fades instead. Returning true
        // lets the collapse go ahead.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) || !selectedAnim.equals(animValues[0])) {
            this.fragment.fadeSearchBar(0);
        } else {
            this.fragment.animateSearchBar(0);
        }
        return true;
    }
}
