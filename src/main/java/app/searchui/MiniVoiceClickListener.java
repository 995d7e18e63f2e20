/*
 * Logs a voice-button press from the mini search screen with a label distinct from the main
 * screen's, then starts the activity's voice search. The log is written before the search starts.
 */
package app.searchui;

import android.view.View;

import analytics.Analytics;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class MiniVoiceClickListener implements View.OnClickListener {
    public final QuickSearchMiniActivity activity;

    public MiniVoiceClickListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("General_Button_Click", "Voice_Button_Pressed_Mini_Search");

        this.activity.startVoiceSearch();
    }
}
