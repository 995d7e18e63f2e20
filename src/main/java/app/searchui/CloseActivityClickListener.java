/*
 * Handles a close tap in the mini activity in stages. The tap is ignored while a popup shows, a
 * tap with the keyboard up only hides the keyboard, and otherwise the search state is reset and
 * the activity finishes.
 */
package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class CloseActivityClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public CloseActivityClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // An open popup swallows the tap, so the activity is not closed underneath it.
        if (this.activity.popupShowing) {
            return;
        }
        if (this.activity.keyboardVisible) {
            this.activity.hideKeyboardAndShowDropdown();
        } else if (!this.activity.isLandscapeActivity()) {
            QSApplication.logMessage(this.activity.getClass().getSimpleName().concat(".finishActivity()"));
            this.activity.resetSearchState();
            this.activity.finish();
        }
    }
}
