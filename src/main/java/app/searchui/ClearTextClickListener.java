/*
 * Clears the fragment's search field when the bound view is clicked, by setting its text to an
 * empty string.
 */
package app.searchui;

import android.view.View;

public final class ClearTextClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public ClearTextClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.searchField.setText("");
    }
}
