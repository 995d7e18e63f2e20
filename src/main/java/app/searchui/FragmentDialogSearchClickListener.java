/*
 * Dialog button handler that passes the fragment's current search-field text to
 * QuickSearchFragment.launchSearch, with false as the flag and the UI search button as the source
 * tag.
 */
package app.searchui;

import android.content.DialogInterface;

public final class FragmentDialogSearchClickListener implements DialogInterface.OnClickListener {
    public final QuickSearchFragment fragment;

    public FragmentDialogSearchClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        QuickSearchFragment.launchSearch(fragment, fragment.searchField.getText().toString(), false, "From_UI_Search_Button");
    }
}
