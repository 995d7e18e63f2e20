/*
 * Caches one overflow row's title and icon views for the recycled rows of FragmentMenuAdapter.
 */
package app.searchui;

import android.widget.ImageView;
import android.widget.TextView;

public final class OverflowItemHolder {
    public TextView titleView;

    public ImageView iconView;
}
