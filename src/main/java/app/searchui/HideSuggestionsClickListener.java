/*
 * Click handler whose only effect is calling the fragment's hideKeyboard.
 */
package app.searchui;

import android.view.View;

public final class HideSuggestionsClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public HideSuggestionsClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.hideKeyboard();
    }
}
