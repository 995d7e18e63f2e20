package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

/**
 * Mini activity's arrow button: shows or hides the suggestion dropdown and keeps the arrow label
 * and state in step (1 closed, 2 open), as the PopupArrowUpdater poll expects.
 */
public final class TapOnSuggestionsToggleButton implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public TapOnSuggestionsToggleButton(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Only popupShowing decides the branch. The dropdown, the flag, the arrow text and
        // suggestionsState change together, so the PopupArrowUpdater poll never sees them
        // disagree.
        if (this.activity.popupShowing) {
            this.activity.searchField.dismissDropDown();
            this.activity.popupShowing = false;
            this.activity.suggestionsToggleButton.setText("\u25bc");
            this.activity.suggestionsState = 1;
        } else {
            this.activity.searchField.showDropDown();
            this.activity.popupShowing = true;
            this.activity.suggestionsToggleButton.setText("\u25b2");
            this.activity.suggestionsState = 2;
        }
    }
}
