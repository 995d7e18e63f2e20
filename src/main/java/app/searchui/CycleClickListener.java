/*
 * Advances the engine selection by one on each click and records the result as the fragment's last
 * chosen position. Going past the end of SearchEngineManager.engineOrder wraps back to the first
 * engine.
 */
package app.searchui;

import android.view.View;

import search.SearchEngineManager;

public final class CycleClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public CycleClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.lastChosenEnginePosition = fragment.engineAdapter.selectedPosition + 1;
        // Wrap example: with three engines and position 2 selected, 3 is out of range, so the
        // selection goes back to 0.
        if (fragment.lastChosenEnginePosition >= SearchEngineManager.engineOrder.size()) {
            fragment.lastChosenEnginePosition = 0;
        }
        fragment.engineAdapter.selectPosition(fragment.lastChosenEnginePosition);
    }
}
