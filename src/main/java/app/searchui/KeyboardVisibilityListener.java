/*
 * Infers whether the soft keyboard is shown on every global layout pass by comparing the root
 * view's height with the visible window frame. It stores the result in the activity's
 * keyboardVisible and swaps the keyboard button's icon to match.
 */
package app.searchui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final QuickSearchMiniActivity activity;
    public final View anchorView;
    /**
     * Last icon set on the button. It starts at 0, which matches neither drawable id, so the first
     * layout pass always sets an icon.
     */
    public int lastIconRes;

    public KeyboardVisibilityListener(QuickSearchMiniActivity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    @Override
    public final void onGlobalLayout() {
        Rect rect = new Rect();
        this.anchorView.getWindowVisibleDisplayFrame(rect);
        // The gap is the height the visible frame has lost. For example, a 2000 px root with a
        // 1200 px visible frame gives 800.
        int heightDiff = this.anchorView.getRootView().getHeight() - (rect.bottom - rect.top);
        // A gap above 200 after pxToDp counts as the keyboard being shown; smaller gaps count as
        // hidden.
        if (QSApplication.pxToDp(heightDiff) > 200.0f) {
            this.activity.keyboardVisible = true;
            // The icon is reset only when it changes, because this runs on every layout pass. A
            // null button skips the icon but the flag is still updated.
            if (this.activity.keyboardButton != null && this.lastIconRes != R.drawable.keyboard_hide_icon) {
                this.activity.keyboardButton.setImageResource(R.drawable.keyboard_hide_icon);
                this.lastIconRes = R.drawable.keyboard_hide_icon;
                return;
            }
            return;
        }
        this.activity.keyboardVisible = false;
        if (this.activity.keyboardButton != null && this.lastIconRes != R.drawable.keyboard_show_icon) {
            this.activity.keyboardButton.setImageResource(R.drawable.keyboard_show_icon);
            this.lastIconRes = R.drawable.keyboard_show_icon;
        }
    }
}
