package net.garvovel.QuickSearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

/**
 * Display & allow change of app preferences
 */
public class Preferences extends PreferenceActivity implements OnPreferenceClickListener {
    /**
     * Boolean value to display window closing animation based on arguments passed up to this instance.
     */
    private boolean isNewUiInUse;
    /**
     * Integer to determine the transparency level selected by the user.
     */
    int backgroundOpacityLevel = -1;
    /**
     * Boolean flag set in case the user changed the search engine list while he is in preferences UI.
     */
    boolean customizeSearchEnginesChanged = false;
    /**
     * User preferences
     */
    private SharedPreferences prefs;
    /**
     * Background opacity option Preference
     */
    PreferenceScreen backgroundOpacityPref;
    /**
     * Customize search engines option Preference
     */
    private PreferenceScreen customizeEnginesPref;
    /**
     * Upgrade QuickSearch option Preference
     */
    private PreferenceScreen upgradePref;
//###################################################################################################
//    Public & Protected Methods
//###################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // include back button in action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // load preferences
        if (getIntent().getBooleanExtra("OldUIisInUse", false))
            addPreferencesFromResource(R.xml.preferences_old_ui);
        else {
            isNewUiInUse = true;
            addPreferencesFromResource(R.xml.preferences);
        }
        // hide enableOverflowMenu option if the device has no hardware menu key
        if (!ApplicationHandle.hasMenuKey) {
        	CheckBoxPreference enableOverflowMenuOption = (CheckBoxPreference) findPreference("enableOverflowMenu");
            PreferenceCategory generalSettingsCategory = (PreferenceCategory) findPreference("general_settings");
            generalSettingsCategory.removePreference(enableOverflowMenuOption);
        }
        // set the onPreferenceClickListener for the background image opacity option
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        backgroundOpacityPref = (PreferenceScreen) getPreferenceScreen().findPreference("backgroundImageOpacityOption");
		// The opacity option exists in only one of the two preference layouts, so null is expected
		// here.
		if (backgroundOpacityPref != null) {
			backgroundOpacityPref.setOnPreferenceClickListener(this);
			// Defaults to 80 percent when the user has never set it.
			backgroundOpacityLevel = prefs.getInt("backgroundImageOpacityLevel", 80);
			backgroundOpacityPref.setSummary(backgroundOpacityLevel + " %");
		}
		// set the onPreferenceClickListener for the customize search engines option
        customizeEnginesPref = (PreferenceScreen) getPreferenceScreen().findPreference("customizeSearchEngines");
        // This option and the upgrade option are assumed present in both layouts; if either is
        // missing, these calls throw.
        customizeEnginesPref.setOnPreferenceClickListener(this);
        // set the onPreferenceClickListener for the upgrade this app option
        upgradePref = (PreferenceScreen) getPreferenceScreen().findPreference("upgradeThisApp");
        upgradePref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

		if (preference == backgroundOpacityPref) {
				// The dialog is expected to update backgroundOpacityLevel and the summary itself.
				new OpacityPickerDialog(this);
		} else if (preference == customizeEnginesPref) {
			new SearchEnginesLauncher(this);
        } else if (preference == upgradePref) {
        	try {
        		// try to launch google play
        	    Uri uri = Uri.parse("market://details?id=net.garvovel.QuickSearchPro");
        	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        	    startActivity(goToMarket);
        	} catch (ActivityNotFoundException e) {
        	    //google play is not installed, do nothing
        	}
        }
		// Returning false lets the framework's default handling for the preference go ahead as
		// well.
		return false;
    }

    @Override
    public void finish() {
    	// report changes to the calling activity
    	Intent result = new Intent();
    	// A value of -1 means the opacity option was absent in this layout.
    	result.putExtra("backgroundImageOpacityLevel", backgroundOpacityLevel);
    	result.putExtra("customizeSearchEngines", customizeSearchEnginesChanged);
        // The result is set before super.finish so the calling activity receives it.
        setResult(Activity.RESULT_OK, result);
        // close the window
        super.finish();
        if (isNewUiInUse)
            overridePendingTransition(0, R.anim.activity_open_exit);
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

}
