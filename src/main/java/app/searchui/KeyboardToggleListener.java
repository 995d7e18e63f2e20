/*
 * Fragment version of the keyboard toggle. It hides the keyboard when keyboardVisible is set and
 * otherwise requests the keyboard for the search field.
 */
package app.searchui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardToggleListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public KeyboardToggleListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.keyboardVisible) {
            this.fragment.hideKeyboard();
        } else {
            ((InputMethodManager) this.fragment.appContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(this.fragment.searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
