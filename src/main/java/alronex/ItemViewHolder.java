/*
 * Caches a row's icon and title views so recycled rows skip repeated lookups.
 */
package alronex;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
    public ImageView iconView;
    public TextView titleView;
}
