/*
 * Toggles the soft keyboard from the mini activity. If keyboardVisible is set, it hides the
 * keyboard and shows the dropdown; otherwise it asks the activity to show the keyboard.
 * KeyboardVisibilityListener updates that flag.
 */
package app.searchui;

import android.view.View;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class KeyboardToggleClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public KeyboardToggleClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.activity.keyboardVisible) {
            this.activity.hideKeyboardAndShowDropdown();
        } else {
            QuickSearchMiniActivity.showSoftKeyboard(this.activity);
        }
    }
}
