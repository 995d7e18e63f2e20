/*
 * Supplies rows for the fragment's overflow menu from a list of OverflowMenuItem entries,
 * inflating rows on demand and reusing recycled ones through an OverflowItemHolder tag. The row id
 * it reports is each item's own id, which the overflow click listener passes on as the menu
 * action.
 */
package app.searchui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.garvovel.QuickSearch.R;

public final class FragmentMenuAdapter extends BaseAdapter {
    public final ArrayList<OverflowMenuItem> items;
    public final LayoutInflater inflater;

    public FragmentMenuAdapter(QuickSearchFragment fragment, ArrayList<OverflowMenuItem> items) {
        this.items = items;
        // The inflater is built from the fragment's activity at construction, so the fragment must
        // be attached to an activity by then.
        this.inflater = LayoutInflater.from(fragment.getActivity());
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the item's id rather than its position, so reordering the list does not change which
     * action a row triggers.
     */
    @Override
    public final long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        OverflowItemHolder holder;

        // New rows are inflated without a parent and tagged with their holder. Recycled rows read
        // that tag back and skip findViewById.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.overflow_menu_dropdown_item, null);

            holder = new OverflowItemHolder();
            holder.titleView = convertView.findViewById(R.id.textview_list_item);
            holder.iconView = convertView.findViewById(R.id.menu_icon);

            convertView.setTag(holder);
        } else {
            holder = (OverflowItemHolder) convertView.getTag();
        }
        holder.titleView.setText(this.items.get(position).title);
        holder.iconView.setImageResource(this.items.get(position).iconRes);
        return convertView;
    }
}
