package app.searchui;

import android.os.Build;
import android.view.Gravity;
import android.view.View;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MiniPopupClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public MiniPopupClickListener(final QuickSearchMiniActivity act) {
        activity = act;
    }

    @Override
    public final void onClick(final View view) {
        // The anchored popup is used when the space is too small for a drop-down, and always on
        // API 23; otherwise the overflow menu popup is shown instead.
        if (QuickSearchMiniActivity.isSpaceTooSmall(activity, QSApplication.pxToDp(activity.fallbackMenuPopup.getMaxAvailableHeight(view)), true) || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            // The popup is placed just under the view, 6dp higher so that it overlaps the view's
            // bottom edge slightly.
            final int y = location[1] + view.getHeight() - QSApplication.dpToPx(6.0F);
            if (activity.isRightToLeft()) {
                activity.fallbackMenuPopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, y);
            } else {
                activity.fallbackMenuPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, y);
            }
        } else {
            activity.overflowMenuPopup.show();
        }
    }
}
