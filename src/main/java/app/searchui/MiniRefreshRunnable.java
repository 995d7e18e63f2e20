/*
 * Runnable that, when run, passes the activity it was built with to the static showSoftKeyboard
 * helper.
 */
package app.searchui;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MiniRefreshRunnable implements Runnable {
    public final QuickSearchMiniActivity activity;

    public MiniRefreshRunnable(final QuickSearchMiniActivity act) {
        activity = act;
    }

    @Override
    public final void run() {
        QuickSearchMiniActivity.showSoftKeyboard(activity);
    }
}
