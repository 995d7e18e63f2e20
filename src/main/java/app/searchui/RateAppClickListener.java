/*
 * Handles the rate-app action on the mini activity's snackbar. It logs the click with the current
 * search count, bumps the stored snackbar-click count, hides the snackbar and opens the app's
 * store listing through a market URI.
 */
package app.searchui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import analytics.Analytics;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class RateAppClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public RateAppClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("Rate_App_Snackbar", "Clicked, Searches_Made: " + this.activity.searchLaunchCount);

        // A missing count reads as 0, so the first click stores 1. apply saves the value
        // asynchronously.
        int clickCount = this.activity.prefs.getInt("numberOfTimesSnackbarClicked", 0);
        this.activity.prefs.edit().putInt("numberOfTimesSnackbarClicked", clickCount + 1).apply();

        QuickSearchMiniActivity.hideSnackbar(this.activity);

        // If no app handles the market URI, the exception is caught. The snackbar stays hidden and
        // the count stays recorded.
        try {
            Uri uri = Uri.parse("market://details?id=net.garvovel.QuickSearch");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No Play Store available — silently ignore
        }
    }
}
