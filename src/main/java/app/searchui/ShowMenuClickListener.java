/*
 * Opens the fragment's overflow menu on click. overflowMenu must already exist by the time this
 * listener gets a click.
 */
package app.searchui;

import android.view.View;

public final class ShowMenuClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public ShowMenuClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.overflowMenu.show();
    }
}
