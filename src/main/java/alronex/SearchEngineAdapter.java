/*
 * List adapter that shows SearchEngineItem entries as icon-and-title rows in the examples popup.
 * Each row's id is the engine id, not its position; the popup's click handler uses that id to look
 * up the engine. Rows are inflated once and then reused through a view holder kept in the view's
 * tag.
 */
package alronex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.garvovel.QuickSearch.R;

public final class SearchEngineAdapter extends BaseAdapter {
    public final ArrayList<SearchEngineItem> engines;
    public final LayoutInflater inflater;

    public SearchEngineAdapter(EngineExamplesDialogFragment engineExamplesDialogFragment, ArrayList<SearchEngineItem> engines) {
        this.engines = engines;
        this.inflater = LayoutInflater.from(engineExamplesDialogFragment.getActivity());
    }

    @Override
    public final int getCount() {
        return this.engines.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.engines.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Returning the engine id lets a click identify the engine without access to this list.
        return this.engines.get(position).engineId;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        // A null view means there is no row to recycle, so one is inflated and its child views are
        // cached in the tag; otherwise the cached holder is reused.
        if (view == null) {
            // Inflating with no parent means layout params on the item's root are not applied.
            view = this.inflater.inflate(R.layout.overflow_menu_dropdown_item, null);
            itemViewHolder = new ItemViewHolder();
            itemViewHolder.titleView = (TextView) view.findViewById(R.id.textview_list_item);
            itemViewHolder.iconView = (ImageView) view.findViewById(R.id.menu_icon);
            view.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) view.getTag();
        }
        itemViewHolder.titleView.setText(this.engines.get(position).name);
        itemViewHolder.iconView.setImageResource(this.engines.get(position).iconRes);
        return view;
    }
}
