package alronex;

import android.content.SharedPreferences;

import java.lang.reflect.Field;

import analytics.Analytics;
import net.garvovel.QuickSearch.prefs.CustomListPreference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import search.SearchEngineManager;

public class CustomListPreferenceDialog extends androidx.preference.ListPreferenceDialogFragmentCompat {
    @Override
    public final void onDialogClosed(boolean z) {
        super.onDialogClosed(z);
        if (z) {
            try {
                // Entries and clicked index are read by reflection from the parent dialog's
                // private fields; any failure is reported, not thrown.
                Field declaredField = getClass().getSuperclass().getDeclaredField("mEntries");
                declaredField.setAccessible(true);
                CharSequence[] charSequenceArr = (CharSequence[]) declaredField.get(this);
                declaredField = getClass().getSuperclass().getDeclaredField("mClickedDialogEntryIndex");
                declaredField.setAccessible(true);
                int intValue = ((Integer) declaredField.get(this)).intValue();
                CustomListPreference customListPreference = (CustomListPreference) getPreference();
                // A negative index means no entry was picked, so nothing is stored.
                if (intValue >= 0) {
                    String str = (String) charSequenceArr[intValue];
                    SharedPreferences k = customListPreference.getSharedPreferences();
                    String str2 = customListPreference.getKey();
                    // Stores the chosen label under the preference key plus "DisplayName".
                    k.edit().putString(str2 + "DisplayName", str).apply();
                    customListPreference.setSummary(str);
                    if (str2.equals("customSearchEngineSuggestionsURL")) {
                        // The suggestions preference also saves the engine id parallel to the
                        // entry index.
                        customListPreference.getSharedPreferences().edit().putInt("customSearchEngineVirtualID", customListPreference.suggestionIds[intValue]).apply();
                        int suggestionId = customListPreference.suggestionIds[intValue];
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
