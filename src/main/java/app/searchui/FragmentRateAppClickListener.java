/*
 * Handles the rate-app action on the fragment's snackbar. It logs the click with the search count,
 * bumps the stored snackbar-click count, hides the snackbar, restores the ad banner's visibility
 * and then opens the app's store listing.
 */
package app.searchui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import analytics.Analytics;

public final class FragmentRateAppClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public FragmentRateAppClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("Rate_App_Snackbar", "Clicked, Searches_Made: " + this.fragment.searchLaunchCount);

        // A missing count reads as 0, so the first click stores 1. apply writes the value
        // asynchronously.
        int clickCount = this.fragment.prefs.getInt("numberOfTimesSnackbarClicked", 0);
        this.fragment.prefs.edit().putInt("numberOfTimesSnackbarClicked", clickCount + 1).apply();

        QuickSearchFragment.hideSnackbarAnimated(this.fragment);
        this.fragment.adBanner.setVisibility(this.fragment.adBannerVisibility());

        // If no app handles the market URI, the exception is caught. The snackbar is still hidden
        // and the count still recorded; only the store page is skipped.
        try {
            Uri uri = Uri.parse("market://details?id=net.garvovel.QuickSearch");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.fragment.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No Play Store — silently ignore
        }
    }
}
