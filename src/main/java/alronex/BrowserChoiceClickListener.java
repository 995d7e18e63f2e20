/*
 * Handles taps in a browser list: the tapped position becomes the owning fragment's selected
 * index, and the adapter is then told to redraw.
 */
package alronex;

import android.view.View;
import android.widget.AdapterView;

public final class BrowserChoiceClickListener implements AdapterView.OnItemClickListener {
    public final ChooseBrowserDialogFragment.BrowserAdapter adapter;

    public BrowserChoiceClickListener(ChooseBrowserDialogFragment.BrowserAdapter browserAdapter) {
        this.adapter = browserAdapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.adapter.fragment.selectedBrowserIndex = position;
        // Without this the list keeps its rows as drawn before the index changed.
        this.adapter.notifyDataSetChanged();
    }
}
