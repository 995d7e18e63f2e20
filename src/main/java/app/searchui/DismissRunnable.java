/*
 * Runnable that dismisses the mini activity's bubble popup when run, which lets the dismissal be
 * scheduled rather than done inline.
 */
package app.searchui;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class DismissRunnable implements Runnable {
    public final QuickSearchMiniActivity activity;

    public DismissRunnable(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.bubblePopup.dismiss();
    }
}
