package alronex;

import android.view.View;
import android.widget.AdapterView;

public final class BrowserChoiceClickListener implements AdapterView.OnItemClickListener {
    public final BrowserChoiceFragment.BrowserAdapter adapter;

    public BrowserChoiceClickListener(BrowserChoiceFragment.BrowserAdapter browserAdapter) {
        this.adapter = browserAdapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Records the tapped row, then redraws the list so the selection shows.
        this.adapter.fragment.selectedBrowserIndex = i;
        this.adapter.notifyDataSetChanged();
    }
}
