/*
 * Handles the two dismissal buttons on the mini activity's rate snackbar, picked by neverShow at
 * construction. Both buttons hide the snackbar first and log to Analytics with the search count.
 */
package app.searchui;

import android.view.View;

import analytics.Analytics;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class SnackbarClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;
    public final boolean neverShow;

    public SnackbarClickListener(QuickSearchMiniActivity activity, boolean neverShow) {
        this.activity = activity;
        this.neverShow = neverShow;
    }

    @Override
    public final void onClick(View v) {
        QuickSearchMiniActivity.hideSnackbar(this.activity);

        // Never-show raises the stored snackbar-click count, the same counter the rate action
        // bumps.
        if (this.neverShow) {
            Analytics.logEvent("Rate_App_Snackbar", "Never_Show, Searches_Made: " + this.activity.searchLaunchCount);

            int clickCount = this.activity.prefs.getInt("numberOfTimesSnackbarClicked", 0);
            this.activity.prefs.edit().putInt("numberOfTimesSnackbarClicked", clickCount + 1).apply();
        } else {
            Analytics.logEvent("Rate_App_Snackbar", "Closed, Searches_Made: " + this.activity.searchLaunchCount);

            // A close adds one launch to the field and saves it, so 9 becomes 10 in both memory
            // and preferences.
            this.activity.prefs.edit().putInt("numberOfSearchLaunches", ++this.activity.searchLaunchCount).apply();
        }
    }
}
