/*
 * Scrolls a ScrollView further down by 51 dp for each entry counted in owner.consentHistorySize.
 */
package net.garvovel.QuickSearch.prefs;

import android.widget.ScrollView;

import net.garvovel.QuickSearch.app.QSApplication;

public final class SmoothScrollTask implements Runnable {
    public final PreferencesActivity.AdConsentDialog owner;
    public final ScrollView scrollView;

    public SmoothScrollTask(PreferencesActivity.AdConsentDialog owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Scrolls relative to the current offset, so three entries move 153 dp below where the
        // view already is.
        scrollView.smoothScrollTo(
                0, scrollView.getScrollY() + QSApplication.dpToPx(51.0F) * owner.consentHistorySize);
    }
}
