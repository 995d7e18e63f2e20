/*
 * Feeds rows built from OverflowMenuItem entries to the mini activity's overflow popups. The
 * dropdown row layout is inflated once per recycled view, and its title and icon views are cached
 * in a DropdownItemHolder tag. Each item's id is reported as the row id, which the overflow click
 * listeners pass to handleMenuItem.
 */
package app.searchui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MenuItemAdapter extends BaseAdapter {
    public final ArrayList<OverflowMenuItem> items;
    public final LayoutInflater inflater;

    public MenuItemAdapter(QuickSearchMiniActivity activity, ArrayList<OverflowMenuItem> items) {
        this.items = items;
        // The inflater comes from the activity given at construction and is reused for every row.
        this.inflater = LayoutInflater.from(activity);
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
     * The row id is the item's own id, not its position, so the action stays tied to the item.
     */
    @Override
    public final long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DropdownItemHolder holder;

        // Only fresh rows are inflated and tagged. A recycled row's tag must be a
        // DropdownItemHolder, so rows built elsewhere cannot be passed in.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.overflow_menu_dropdown_item, null);

            holder = new DropdownItemHolder();
            holder.titleView = convertView.findViewById(R.id.textview_list_item);
            holder.iconView = convertView.findViewById(R.id.menu_icon);

            convertView.setTag(holder);
        } else {
            holder = (DropdownItemHolder) convertView.getTag();
        }
        holder.titleView.setText(this.items.get(position).title);
        holder.iconView.setImageResource(this.items.get(position).iconRes);
        return convertView;
    }
}
