/*
 * Caches one menu row's title and icon views for the recycled rows of MenuItemAdapter.
 */
package app.searchui;

import android.widget.ImageView;
import android.widget.TextView;

public final class DropdownItemHolder {
    public TextView titleView;
    public ImageView iconView;
}
