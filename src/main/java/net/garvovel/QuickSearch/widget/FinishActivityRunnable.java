/*
 * Finishes the given WidgetDialogActivity when run, then replaces its closing transition with no
 * enter animation, plus an exit animation only on API 21 and 22.
 */
package net.garvovel.QuickSearch.widget;

import android.os.Build;

import net.garvovel.QuickSearch.R;

public final class FinishActivityRunnable implements Runnable {
    public final WidgetDialogActivity activity;

    public FinishActivityRunnable(WidgetDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
        // Android 5.0 and 5.1 get an explicit exit animation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            activity.overridePendingTransition(
                    0,
                    R.anim.activity_widget_open_exit
            );
        }
        else {
            // Zero for both resources means no animation on other API levels.
            activity.overridePendingTransition(0,0);
        }
    }
}
