/*
 * Records a voice-button press from the main search screen with Analytics, then starts the
 * fragment's voice search. The event is logged before the search starts.
 */
package app.searchui;

import android.view.View;

import analytics.Analytics;

public final class FragmentVoiceClickListener implements View.OnClickListener {
    public final QuickSearchFragment fragment;

    public FragmentVoiceClickListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Analytics.logEvent("General_Button_Click", "Voice_Button_Pressed_Main_Search");

        this.fragment.startVoiceSearch();
    }
}
