/*
 * Run after an orientation reading to decide whether to open a landscape copy of the mini search
 * UI. It reads the listener's last angle and coordinates with QuickSearchMiniActivity through its
 * static flags. At 62 degrees or more either way it starts the landscape subclass chosen by
 * rotationMode, passing the typed text and the selected engine. Otherwise it re-arms landscape
 * detection.
 */
package net.garvovel.QuickSearch.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;

public final class LandscapeSwitchTask implements Runnable {
    public final QuickSearchMiniActivity.OrientationListener orientationListener;
    public final int rotationMode;

    public LandscapeSwitchTask(QuickSearchMiniActivity.OrientationListener orientationListener, int rotationMode) {
        this.orientationListener = orientationListener;
        this.rotationMode = rotationMode;
    }

    @Override
    public void run() {
        // Does nothing when the activity has been told to keep its state on the next onCreate.
        if (!QuickSearchMiniActivity.keepStateOnNextOnCreate) {
            if (Math.abs(orientationListener.lastAngle) >= 62) {
                QuickSearchMiniActivity activity = orientationListener.activity;
                // Lock to portrait before starting the landscape activity on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                QuickSearchMiniActivity.isOrientationChangedFromPortrait = true;
                // Both flags are static and shared with the landscape activity that is about to
                // start.
                QuickSearchMiniActivity.freeRotation = true;

                // start the activity
                final Class<?> cls = (rotationMode == 2)
                        ? QuickSearchMiniReversedLandscape.class : QuickSearchMiniNormalLandscape.class;

                final Intent intent = new Intent().setClass(activity, cls);
                intent.putExtra("lastTypedTextInSearchField", activity.searchField.getText().toString());
                intent.putExtra("searchEnginePositionB4Rotate", activity.searchEngineListAdapter.selectedPosition);
                // Request code 4 lets the result come back to this activity when the landscape
                // screen closes.
                activity.startActivityForResult(intent, 4);
            } else {
                QuickSearchMiniActivity.isOrientationChangedFromPortrait = false;
                // Below the threshold the flags are reset so a later rotation can trigger a switch
                // again.
                QuickSearchMiniActivity.triggerReadyToDetectLandscape = true;
            }
        }
    }
}
