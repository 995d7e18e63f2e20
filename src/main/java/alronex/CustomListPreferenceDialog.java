/*
 * When a list preference dialog closes with a positive result, this reads the parent dialog's
 * private entry labels and clicked index by reflection. It stores the chosen label under the
 * preference key plus "DisplayName" and shows it as the summary. For the suggestions URL
 * preference it also stores the matching suggestion id and logs which source was picked. Any
 * failure, such as a missing field, is recorded to Crashlytics instead of being thrown.
 */
package alronex;

import android.content.SharedPreferences;

import java.lang.reflect.Field;

import analytics.Analytics;
import net.garvovel.QuickSearch.prefs.CustomListPreference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import search.SearchEngineManager;

public class CustomListPreferenceDialog extends androidx.preference.ListPreferenceDialogFragmentCompat {
    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            try {
                // The fields are looked up on the direct superclass of the runtime class.
                Field field = getClass().getSuperclass().getDeclaredField("mEntries");
                field.setAccessible(true);
                CharSequence[] entries = (CharSequence[]) field.get(this);
                field = getClass().getSuperclass().getDeclaredField("mClickedDialogEntryIndex");
                field.setAccessible(true);
                int clickedIndex = (Integer) field.get(this);
                CustomListPreference customListPreference = (CustomListPreference) getPreference();
                // A negative index means no entry was clicked, so nothing is saved.
                if (clickedIndex >= 0) {
                    String label = (String) entries[clickedIndex];
                    SharedPreferences prefs = customListPreference.getSharedPreferences();
                    String key = customListPreference.getKey();
                    // For example, key "engine" stores its label under "engineDisplayName".
                    prefs.edit().putString(key + "DisplayName", label).apply();
                    customListPreference.setSummary(label);
                    if (key.equals("customSearchEngineSuggestionsURL")) {
                        customListPreference.getSharedPreferences().edit().putInt("customSearchEngineVirtualID", customListPreference.suggestionIds[clickedIndex]).apply();
                        int suggestionId = customListPreference.suggestionIds[clickedIndex];
                        // Id -2 is logged as "No Suggestions"; any other id is looked up in
                        // SearchEngineManager.engines for its source name.
                        Analytics.logEvent("Custom_Search_Engine",
                                "Suggestions_URL_Set_As: " + (suggestionId == -2 ? "No Suggestions" : SearchEngineManager.engines.get(suggestionId).sourceName));
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
