package app.searchui;

import android.view.View;

/**
 * Shows or hides the suggestion dropdown and keeps the arrow label and state in step.
 */
public final class DropDownToggleClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public DropDownToggleClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        QuickSearchFragment frag;

        if (this.fragment.popupShowing) {
            this.fragment.searchField.dismissDropDown();
            frag = this.fragment;
            frag.popupShowing = false;
            frag.suggestionsToggleButton.setText("▼");
            frag = this.fragment;
            // 1 marks the dropdown closed and 2 marks it open.
            frag.suggestionsState = 1;
        } else {
            this.fragment.searchField.showDropDown();
            frag = this.fragment;
            frag.popupShowing = true;
            frag.suggestionsToggleButton.setText("▲");
            frag = this.fragment;
            frag.suggestionsState = 2;
        }
    }
}
