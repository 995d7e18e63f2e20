package net.garvovel.QuickSearch;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * This class displays a list containing all of the languages included in this app
 */
public class LocaleChooserActivity extends ListActivity {
    /**
     * Loaded once and shared across instances; index 0 of both arrays is overwritten on every
     * onCreate with the system locale entry.
     */
    private static String displayNames[] = null;
    private static String localeCodes[] = null;
    int selectedIndex = -1;
    /**
     * Boolean value to display window closing animation based on arguments passed up to this instance.
     */
    private boolean isNewUiInUse;
//###################################################################################################
//    Public & Protected Methods
//###################################################################################################

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // enable action bar
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            // display back button
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // get display names & locale codes from resources
        loadLocaleArrays(this);
        // New-UI mode is the default; only an explicit OldUIisInUse=true turns off the closing
        // animation.
        if (!getIntent().getBooleanExtra("OldUIisInUse", false))
            isNewUiInUse = true;
        // prepare the "use system setting" list item
        Locale systemLocale = ((ApplicationHandle) getApplication()).getLocale();
        String systemLang = systemLocale.getDisplayLanguage(systemLocale);
        String systemCountry = systemLocale.getDisplayCountry(systemLocale);
        // The country is wrapped in parentheses only when it is present, giving e.g. "English
        // (United States)" or just "Deutsch".
        systemCountry = (systemCountry.length() == 0) ? systemCountry : " (" + systemCountry + ")";
        displayNames[0] = getString(R.string.use_system_setting) + systemLang + systemCountry;
        // Built as language plus country, e.g. "en"+"US" = "enUS" or "fil"+"PH" = "filPH", which
        // getCustomLocale splits at the end of the lower-case language.
        localeCodes[0] = systemLocale.getLanguage() + systemLocale.getCountry();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int customLocaleListPosition = prefs.getInt("customLocaleListPosition", 0);
        // display the contents of the display names array in a list
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, displayNames));
        // prepare the list
        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemChecked(customLocaleListPosition, true);
        lv.setOnItemClickListener(new LocaleItemClickListener(this, prefs));

        // The stored position is passed back as the result code even if the user picks nothing.
        setResult(customLocaleListPosition);
    }

    /**
     * Get a locale object based on passed position value.
     * @param ctx Application context to load locale arrays.
     * @param position Position of the desired locale in the locale arrays.
     * @return A locale object corresponding to the selected item or null if the position is out of range.
     */
    public static Locale getCustomLocale(Context ctx, int position) {
        Locale locale = null;
        loadLocaleArrays(ctx);
        // Positions outside the array return null, and callers keep the current locale in that
        // case.
        if (position >= 0 && position < localeCodes.length) {
            // Codes are the lower-case language followed by the country, if any, e.g. "de",
            // "enUS", "filPH" or "es419"; a code shorter than 4 characters is language only.
            String language = localeCodes[position].replaceAll("[^a-z].*", "");
            String country;
            if (localeCodes[position].length() >= 4)
                country = localeCodes[position].substring(language.length());
            else
                country = "";
            locale = new Locale(language, country);
        }
        return locale;
    }

    /**
     * Load locale arrays from resources
     *
     * @param ctx application context
     */
    private static void loadLocaleArrays(Context ctx) {
        // Resources are read only on the first call, so a later change of locale does not reload
        // the display names.
        if (displayNames == null || localeCodes == null) {
            displayNames = ctx.getResources().getStringArray(R.array.locale_display_list);
            localeCodes = ctx.getResources().getStringArray(R.array.locale_code_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        if (item.getItemId() == android.R.id.home) {
            // Back button
            finish();
            res = true;
        }

        return (!res) ? super.onOptionsItemSelected(item) : res;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        if (isNewUiInUse)
            overridePendingTransition(0, R.anim.activity_open_exit);
    }
}
