/*
 * Forwards a long press to the engine adapter's own long-click handling with a null view. It then
 * returns false, so the press is not marked as consumed.
 */
package app.searchui;

import android.view.View;

public final class FragmentLongClickListener implements View.OnLongClickListener {
    public final QuickSearchFragment fragment;

    public FragmentLongClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View v) {
        this.fragment.engineAdapter.onLongClick(null);
        return false;
    }
}
