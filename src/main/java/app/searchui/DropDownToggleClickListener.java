/*
 * Toggles the fragment's suggestion dropdown and keeps popupShowing, the arrow on the button and
 * suggestionsState in step with it.
 */
package app.searchui;

import android.view.View;

public final class DropDownToggleClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public DropDownToggleClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Collapsed means state 1 with a down arrow, and expanded means state 2 with an up arrow.
        // popupShowing decides which way the next tap goes, so both branches must update it or
        // taps would repeat the same action.
        if (this.fragment.popupShowing) {
            this.fragment.searchField.dismissDropDown();
            this.fragment.popupShowing = false;
            this.fragment.suggestionsToggleButton.setText("▼");
            this.fragment.suggestionsState = 1;
        } else {
            this.fragment.searchField.showDropDown();
            this.fragment.popupShowing = true;
            this.fragment.suggestionsToggleButton.setText("▲");
            this.fragment.suggestionsState = 2;
        }
    }
}
