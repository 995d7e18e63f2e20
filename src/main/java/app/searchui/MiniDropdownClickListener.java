/*
 * Click handler that opens the activity's bubblePopup under the clicked view, then scrolls
 * bubbleListView to the activity's lastEngineIndex.
 */
package app.searchui;

import android.view.Gravity;
import android.view.View;

import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MiniDropdownClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public MiniDropdownClickListener(final QuickSearchMiniActivity act) {
        activity = act;
    }

    @Override
    public final void onClick(final View view) {
        // When the space is too small for a drop-down, the bubble is placed just under the view;
        // otherwise the system positions the drop-down.
        if (QuickSearchMiniActivity.isSpaceTooSmall(activity, QSApplication.pxToDp(activity.bubblePopup.getMaxAvailableHeight(view)), false)) {
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            // getLocationInWindow fills x then y, so y is the pixel just below the view's bottom
            // edge; for example, a top of 100 plus a height of 48 gives 148.
            final int y = location[1] + view.getHeight();
            // Right-to-left layouts pin the popup to the top-right corner, still offset down by y.
            if (activity.isRightToLeft()) {
                activity.bubblePopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, y);
            } else {
                activity.bubblePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, y);
            }
        } else {
            activity.bubblePopup.showAsDropDown(view);
        }
        int engineIndex = activity.lastEngineIndex;
        // The remembered row is placed 48dp, converted to pixels, below the list's top edge.
        activity.bubbleListView.setSelectionFromTop(engineIndex, QSApplication.dpToPx(48.0F));
    }
}
