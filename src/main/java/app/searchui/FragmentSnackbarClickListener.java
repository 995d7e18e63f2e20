/*
 * Handles the two dismissal buttons on the fragment's rate snackbar, picked by neverShow at
 * construction. Both buttons hide the snackbar and restore the ad banner before anything else.
 */
package app.searchui;

import android.view.View;

import analytics.Analytics;

public final class FragmentSnackbarClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;
    public final boolean neverShow;

    public FragmentSnackbarClickListener(QuickSearchFragment fragment, boolean neverShow) {
        this.fragment = fragment;
        this.neverShow = neverShow;
    }

    @Override
    public final void onClick(View v) {
        QuickSearchFragment.hideSnackbarAnimated(this.fragment);
        this.fragment.adBanner.setVisibility(this.fragment.adBannerVisibility());

        // Never-show raises the stored snackbar-click count, the same counter the rate action
        // bumps.
        if (this.neverShow) {
            Analytics.logEvent("Rate_App_Snackbar", "Never_Show, Searches_Made: " + this.fragment.searchLaunchCount);

            int clickCount = this.fragment.prefs.getInt("numberOfTimesSnackbarClicked", 0);
            this.fragment.prefs.edit().putInt("numberOfTimesSnackbarClicked", clickCount + 1).apply();
        } else {
            Analytics.logEvent("Rate_App_Snackbar", "Closed, Searches_Made: " + this.fragment.searchLaunchCount);

            // A plain close adds one search launch. The pre-increment updates the field and stores
            // the new value, so 5 becomes 6 in both memory and preferences.
            this.fragment.prefs.edit().putInt("numberOfSearchLaunches",
                    ++this.fragment.searchLaunchCount).apply();
        }
    }
}
