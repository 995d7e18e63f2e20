/*
 * Runs the app's settings screen. The activity adds a PreferencesFragment under the tag
 * PREFS_FRAGMENT. The fragment's click handlers open dialogs for search engines, the browser,
 * feedback, ad consent, colors and background opacity, or launch document pickers that import and
 * export the search history database. Two static fields carry state between these pieces: the
 * opacity level set by BackgroundBrightnessDialog and a flag raised when search engines change.
 * finish() returns both to the caller in the result intent and then resets them. Picking a color
 * or toggling navigation bar coloring restarts the app in a fresh task.
 */
package net.garvovel.QuickSearch.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.thebluealliance.spectrum.SpectrumDialog;
import com.thebluealliance.spectrum.SpectrumPreferenceCompat;

import analytics.Analytics;
import alronex.ChooseBrowserDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import database.SearchHistoryDbHelper;
import androidx.core.content.res.ResourcesCompat;
import search.SearchEngineManager;
import app.searchui.HideSearchEnginesDialogFragment;
import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.FeedbackDialogFragment;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;

public class PreferencesActivity extends BaseAppCompatActivity {

    /**
     * -1 means the level has not been read yet. onCreatePreferences loads the stored value, with a
     * default of 85, only while it is still -1. A level chosen in BackgroundBrightnessDialog
     * therefore survives fragment recreation until finish() resets it.
     */
    public static int backgroundImageOpacityLevel = -1;
    /**
     * Raised by onEngineSelected and merged with PrefsCustomSearchEngineActivity.settingsChanged
     * in finish(). Because it is static, it outlives any single fragment instance until finish()
     * clears it.
     */
    public static boolean searchEnginesChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // request the support action bar window feature
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is replaced with R.string.settings only when QSApplication.customLocale is
            // non-null; otherwise the bar keeps its default title.
            if (QSApplication.customLocale != null) {
                actionBar.setTitle(R.string.settings);
            }
        }

        QSApplication.logMessage("PreferencesActivity.onCreate(). savedInstanceState = " + (savedInstanceState == null ? "null" : "active"));

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy. BackgroundBrightnessDialog.onAttach looks the fragment
        // up by the PREFS_FRAGMENT tag.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            PreferencesFragment fragment = new PreferencesFragment();
            ft.add(android.R.id.content, fragment, "PREFS_FRAGMENT");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        // Only the action bar's home/up button is handled here. It finishes the activity, so the
        // result intent is built and sent; any other item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns the setting(s) changed in the Preferences Activity to the calling activity as the result intent.
     * Also takes the PrefsCustomSearchEngineActivity.settingsChanged boolean field into account.
     */
    @Override
    public void finish() {
        Intent dataIntent = new Intent();
        // This is still -1 when the opacity option was removed from the screen (MainUIisInUse not
        // set), because onCreatePreferences loads the level only when that preference exists.
        dataIntent.putExtra("backgroundImageOpacityLevel", backgroundImageOpacityLevel);
        if (PrefsCustomSearchEngineActivity.settingsChanged) {
            searchEnginesChanged = true;
        }
        dataIntent.putExtra("switchSearchEnginesOnOrOff", searchEnginesChanged);
        setResult(Activity.RESULT_OK, dataIntent);
        QSApplication.logMessage("PreferencesActivity.finish(). Custom Search Engine: somethingChanged = " + PrefsCustomSearchEngineActivity.settingsChanged);

        // The static fields are reset only after setResult, so the caller receives the real
        // values. Clearing them first would send -1 and false, while skipping the reset would leak
        // them into the next settings session.
        searchEnginesChanged = false;
        backgroundImageOpacityLevel = -1;
        PrefsCustomSearchEngineActivity.settingsChanged = false;

        super.finish();
    }

    /**
     * Implements three listener interfaces so that one instance receives preference clicks, engine
     * visibility changes from HideSearchEnginesDialogFragment, and color picks from
     * SpectrumDialog. After recreation, onActivityCreated hands the surviving dialogs this new
     * instance as their listener.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, HideSearchEnginesDialogFragment.OnEngineSelectedListener, SpectrumDialog.OnColorSelectedListener {

        public SharedPreferences prefs;
        public PreferenceScreen customSearchEnginePref, searchEnginesPref, browserPref, feedbackPref, adsPref;
        public PreferenceScreen importPref, exportPref;
        public SpectrumPreferenceCompat primaryColorPref;
        public SpectrumPreferenceCompat backgroundColorPref;
        public SpectrumPreferenceCompat accentColorPref;
        public CheckBoxPreference navBarColorPref;
        /**
         * Key of the color preference whose picker is open; onColorSelected() uses it to decide which preference
         * gets the chosen color.
         */
        public String pendingColorPrefKey;
        public PreferenceScreen backgroundOpacityPref;
        /**
         * Set by updateBrowserPref to the resolved or stored browser package, or to "android" when
         * the user is to be asked each time, and passed on to ChooseBrowserDialogFragment. It is
         * left unchanged when one or no browser is found, or when no default resolves.
         */
        public String browserPackageName;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_screen);

            Intent intent = getActivity().getIntent();
            // Without the MainUIisInUse extra, the background opacity, background color and
            // show-keyboard options are removed. findPreference then returns null for
            // backgroundOpacityPref below, and that null gates all background setup.
            if (!intent.getBooleanExtra("MainUIisInUse", false)) {
                PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference("appearance_settings");
                appearanceCategory.removePreference(findPreference("backgroundImageOpacityOption"));
                appearanceCategory.removePreference(findPreference("chooseBackgroundColorPref"));
                PreferenceCategory keyboardCategory = (PreferenceCategory) findPreference("on_screen_keyboard_settings");
                TwoStatePreference showVirtKeyboardPref = (TwoStatePreference) findPreference("showVirtualKeyboardImmediately");
                keyboardCategory.removePreference(showVirtKeyboardPref);
            }
            // The overflow menu toggle is offered only when QSApplication.hasPermanentMenuKey is
            // true.
            if (!QSApplication.hasPermanentMenuKey) {
                PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_settings");
                TwoStatePreference enableOverflowMenuPref = (TwoStatePreference) findPreference("enableOverflowMenu");
                generalCategory.removePreference(enableOverflowMenuPref);
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            customSearchEnginePref = (PreferenceScreen) findPreference("addCustomSearchEngine");
            backgroundOpacityPref = (PreferenceScreen) findPreference("backgroundImageOpacityOption");
            primaryColorPref = (SpectrumPreferenceCompat) findPreference("choosePrimaryColorPref");
            backgroundColorPref = (SpectrumPreferenceCompat) findPreference("chooseBackgroundColorPref");
            accentColorPref = (SpectrumPreferenceCompat) findPreference("chooseAccentColorPref");
            navBarColorPref = (CheckBoxPreference) findPreference("colorTheNavigationBar");

            // This is null exactly when the appearance options were removed above.
            // backgroundColorPref, removed at the same time, is therefore touched only inside this
            // block.
            if (backgroundOpacityPref != null) {
                backgroundOpacityPref.setOnPreferenceClickListener(this);

                // initialize
                if (PreferencesActivity.backgroundImageOpacityLevel == -1) {
                    // 85 is used when nothing is stored. A level already set in the static field,
                    // such as one chosen in the dialog before a configuration change, is kept
                    // instead.
                    backgroundImageOpacityLevel = prefs.getInt("backgroundImageOpacityLevel", 85);
                }
                backgroundOpacityPref.setSummary(backgroundImageOpacityLevel + "\u200E %");

                backgroundColorPref.setOnPreferenceClickListener(this);
                int bgdColor = prefs.getInt("chooseBackgroundColorPref", ContextCompat.getColor(getContext(), R.color.background_image_gray));
                backgroundColorPref.setColor(bgdColor);
            }
            // Each color preference shows its stored color or a resource default. The same
            // defaults appear again in onPreferenceClick, so both places must change together.
            int primaryColor = prefs.getInt("choosePrimaryColorPref", ContextCompat.getColor(getContext(), R.color.primary_dark_blue));
            primaryColorPref.setColor(primaryColor);
            primaryColorPref.setOnPreferenceClickListener(this);

            int accentColor = prefs.getInt("chooseAccentColorPref", ContextCompat.getColor(getContext(), R.color.accent_vivid_green));
            accentColorPref.setColor(accentColor);
            accentColorPref.setOnPreferenceClickListener(this);

            // The click handler for this checkbox reads the value stored under the same key,
            // colorTheNavigationBar, and then restarts the app.
            navBarColorPref.setOnPreferenceClickListener(this);

            searchEnginesPref = (PreferenceScreen) findPreference("switchSearchEnginesOnOrOff");
            searchEnginesPref.setOnPreferenceClickListener(this);
            browserPref = (PreferenceScreen) findPreference("chooseWebBrowser");
            browserPref.setOnPreferenceClickListener(this);
            feedbackPref = (PreferenceScreen) findPreference("sendFeedbackToDeveloper");
            feedbackPref.setOnPreferenceClickListener(this);
            adsPref = (PreferenceScreen) findPreference("advertisingSettings");
            adsPref.setOnPreferenceClickListener(this);

            importPref = (PreferenceScreen) findPreference("importSearchHistory");
            importPref.setOnPreferenceClickListener(this);
            exportPref = (PreferenceScreen) findPreference("exportSearchHistory");
            exportPref.setOnPreferenceClickListener(this);
        }

        /**
         * Works out which browser will open links and shows it as browserPref's summary and icon.
         * It lists the activities that can view a web URL. With none, the preference is disabled;
         * with one, that browser is shown as the system default. With several, it resolves the
         * system default when no userPreferredBrowser is stored, and otherwise looks the stored
         * package up in the list.
         */
        public void updateBrowserPref() {
            browserPref.setEnabled(true);

            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> infoList;
            String packageName;
            // A sample http URL is used only to query which activities can handle web links;
            // nothing is opened.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.internet.com"));
            // From API 23, MATCH_ALL returns matching activities without restricting them to the
            // default category, so more installed browsers can be counted than on older versions.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            } else {
                infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            }
            BrowserEntry entry;
            if (infoList.size() == 0) {
                Drawable appIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_choose_browser_3x3_grid, getActivity().getTheme());
                entry = new BrowserEntry(getString(R.string.no_browser_installed), appIcon);
                browserPref.setEnabled(false);
            } else if (infoList.size() == 1) {
                Drawable icon = infoList.get(0).loadIcon(packageManager);
                entry = new BrowserEntry(getString(R.string.system_default) + infoList.get(0).loadLabel(packageManager),
                        icon);
            } else { // more than one item has been found
                if (prefs.getString("userPreferredBrowser", null) == null) {// query system default browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                    ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfo != null) {
                        packageName = resolveInfo.activityInfo.packageName;
                        if (packageName.equalsIgnoreCase("android")) {
                            Drawable appIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_choose_browser_3x3_grid, getActivity().getTheme());
                            entry = new BrowserEntry(getString(R.string.system_default_ask_every_time), appIcon);
                        } else {
                            Drawable icon = resolveInfo.loadIcon(packageManager);
                            entry = new BrowserEntry(getString(R.string.system_default) + resolveInfo.loadLabel(packageManager),
                                    icon);
                        }
                        browserPackageName = packageName;
                    } else {
                        Drawable appIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_choose_browser_3x3_grid, getActivity().getTheme());
                        entry = new BrowserEntry(getString(R.string.no_browser_installed), appIcon);
                        browserPref.setEnabled(false);
                        // Reported to Crashlytics because several browsers were listed yet
                        // resolveActivity returned nothing.
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("resolveInfo = NULL from getActivity().getPackageManager().resolveActivity()"));
                    }
                } else { // user has selected the web browser identified as userPreferredBrowser
                    packageName = prefs.getString("userPreferredBrowser", null);
                    // which stays -1 when the stored package is not among the listed activities.
                    int which = -1;
                    for (int i = 0; i < infoList.size(); i++) {
                        if (infoList.get(i).activityInfo.packageName.equals(packageName)) {
                            which = i;
                            break;
                        }
                    }
                    if (which >= 0) {
                        Drawable icon = infoList.get(which).loadIcon(packageManager);
                        entry = new BrowserEntry(infoList.get(which).loadLabel(packageManager).toString(), icon);
                        browserPackageName = packageName;
                    } else {
                        // The stale choice is removed from preferences and the summary falls back
                        // to "ask every time". browserPackageName becomes "android" to match what
                        // resolveActivity reports for the chooser.
                        prefs.edit().remove("userPreferredBrowser").apply();
                        Drawable appIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_choose_browser_3x3_grid, getActivity().getTheme());
                        entry = new BrowserEntry(getString(R.string.system_default_ask_every_time), appIcon);
                        browserPackageName = "android";
                    }
                }
            }

            browserPref.setSummary(entry.label);
            // update the icon only when it changed
            Drawable icon = entry.icon;
            // This compares references, not image content, so any newly loaded drawable replaces
            // the current icon.
            if (browserPref.getIcon() != icon) {
                browserPref.setIcon(icon);
            }
        }

        /**
         * Dispatches on identity against the fields captured in onCreatePreferences. It returns
         * false for every preference, so the framework never treats the click as consumed.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (preference == backgroundOpacityPref) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                BackgroundBrightnessDialog dialogBI = new BackgroundBrightnessDialog();
                dialogBI.show(fm, "dialogBI");

            } else if (preference == searchEnginesPref) {
                QSApplication.logMessage("PreferencesActivity: Show/Hide Search Engines dialog shown");
                FragmentManager fm = getActivity().getSupportFragmentManager();
                HideSearchEnginesDialogFragment fragment = new HideSearchEnginesDialogFragment();
                Bundle bundle = new Bundle();
                // The hide-engines dialog always opens at position 0.
                bundle.putInt("currentSelectedPosition", 0);
                fragment.setArguments(bundle);
                fragment.setEngineSelectedListener(this);
                fragment.show(fm, "dialogSH");

            } else if (preference == feedbackPref) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FeedbackDialogFragment fragment = new FeedbackDialogFragment();
                fragment.setArguments(new Bundle());
                fragment.show(fm, "dialogSF");

            } else if (preference == browserPref) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ChooseBrowserDialogFragment fragment = new ChooseBrowserDialogFragment();
                Bundle bundle = new Bundle();
                // Passes the package found by updateBrowserPref. This can be null if the delayed
                // refresh in onResume has not run yet, or if it found one or no browsers.
                bundle.putString("DEFAULT_WEB_BROWSER_APP_ID", browserPackageName);
                fragment.setArguments(bundle);
                fragment.show(fm, "dialogCB");

            } else if (preference == adsPref) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                AdConsentDialog adConsentDialog = new AdConsentDialog();
                adConsentDialog.show(fm, "dialogAS");

            } else if (preference == primaryColorPref) {
                int primaryColor = prefs.getInt("choosePrimaryColorPref", ContextCompat.getColor(getContext(), R.color.primary_dark_blue));
                // The key is stored before the picker opens so onColorSelected knows which
                // preference to update. The same string is used as the dialog's fragment tag, and
                // onActivityCreated searches for that tag to restore the key after recreation.
                pendingColorPrefKey = "choosePrimaryColorPref";
                Context context = getContext();
                Bundle bundle = new Bundle();
                bundle.putCharSequence("title", context.getText(R.string.primary_color));
                bundle.putIntArray("colors", context.getResources().getIntArray(R.array.primary_colors));
                bundle.putInt("selected_color", primaryColor);
                // The current color is passed both as the selection and under
                // origina_selected_color.
                bundle.putInt("origina_selected_color", primaryColor);
                // The picker stays open on a pick; the choice arrives through onColorSelected().
                bundle.putBoolean("should_dismiss_on_color_selected", false);

                SpectrumDialog colorPickerDialog = new SpectrumDialog();
                colorPickerDialog.setArguments(bundle);
                colorPickerDialog.setOnColorSelectedListener(this);
                // For this fragment, which is added directly to the activity, the parent manager
                // is the activity's manager. That is where onActivityCreated looks the tag up.
                colorPickerDialog.show(getParentFragmentManager(), "choosePrimaryColorPref");

            } else if (preference == backgroundColorPref) {
                int backgroundColor = prefs.getInt("chooseBackgroundColorPref", ContextCompat.getColor(getContext(), R.color.background_image_gray));
                pendingColorPrefKey = "chooseBackgroundColorPref";
                Context context = getContext();
                Bundle bundle = new Bundle();
                bundle.putCharSequence("title", context.getText(R.string.background_image_color));
                bundle.putIntArray("colors", context.getResources().getIntArray(R.array.background_image_colors));
                bundle.putInt("selected_color", backgroundColor);
                bundle.putInt("origina_selected_color", backgroundColor);
                bundle.putBoolean("should_dismiss_on_color_selected", false);

                SpectrumDialog colorPickerDialog = new SpectrumDialog();
                colorPickerDialog.setArguments(bundle);
                colorPickerDialog.setOnColorSelectedListener(this);
                colorPickerDialog.show(getParentFragmentManager(), "chooseBackgroundColorPref");

            } else if (preference == accentColorPref) {
                int accentColor = prefs.getInt("chooseAccentColorPref", ContextCompat.getColor(getContext(), R.color.accent_vivid_green));
                pendingColorPrefKey = "chooseAccentColorPref";
                Context context = getContext();
                Bundle bundle = new Bundle();
                bundle.putCharSequence("title", context.getText(R.string.accent_color));
                bundle.putIntArray("colors", context.getResources().getIntArray(R.array.accent_colors));
                bundle.putInt("selected_color", accentColor);
                bundle.putInt("origina_selected_color", accentColor);
                bundle.putBoolean("should_dismiss_on_color_selected", false);

                SpectrumDialog colorPickerDialog = new SpectrumDialog();
                colorPickerDialog.setArguments(bundle);
                colorPickerDialog.setOnColorSelectedListener(this);
                colorPickerDialog.show(getParentFragmentManager(), "chooseAccentColorPref");

            } else if (preference == importPref) {
                // The pick returns to onActivityResult under request code 1234. Any file type is
                // accepted here; the size and record checks there decide whether the file is a
                // history database.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent = Intent.createChooser(intent, getString(R.string.select_a_db_file_to_import_history));
                startActivityForResult(intent, 1234);

            } else if (preference == exportPref) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Locale.ENGLISH keeps the timestamp in ASCII digits whatever the device locale.
                // The pattern writes the time with a dot between hour and minute.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd, HH.mm", Locale.ENGLISH);
                String cur_date = df.format(new Date());
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.search_history_filename, cur_date));
                // Request code 5678 routes the chosen destination to the export branch of
                // onActivityResult.
                startActivityForResult(intent, 5678);

            } else if (preference == navBarColorPref) {
                // The checkbox toggles and saves its state before this listener runs, so the value
                // read here is the new one and the analytics action matches it.
                boolean colorTheNavBar = prefs.getBoolean("colorTheNavigationBar", true);
                String action = colorTheNavBar ? "colorful_nav_bar_on" : "colorful_nav_bar_off";
                Analytics.logEvent("Theme_Color_Change", action);
                restartApp();
            }

            return false;
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Returning without calling super stops the framework from opening its own dialog for
            // color preferences; their pickers are shown in onPreferenceClick instead.
            if (preference instanceof SpectrumPreferenceCompat) {
                return;
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onEngineSelected(int position) {
            // Sets the static outer flag that finish() reports; the position is ignored.
            searchEnginesChanged = true;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The title switches between setup text and add text depending on the stored
            // enableCustomSearchEngine flag. It is recomputed each time the fragment resumes.
            boolean customSearchEngineEnabled = prefs.getBoolean("enableCustomSearchEngine", false);
            String summary;
            if (customSearchEngineEnabled) {
                summary = customSearchEnginePref.getContext().getString(R.string.setup_your_custom_search_engine);
            } else {
                summary = customSearchEnginePref.getContext().getString(R.string.add_a_new_search_engine);
            }
            // The title is replaced only when it differs from the computed text.
            if (summary == null && customSearchEnginePref.getTitle() != null || summary != null && !summary.equals(customSearchEnginePref.getTitle())) {
                customSearchEnginePref.setTitle(summary);
            }

            // refresh the web browser summary after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isAdded() guards the 500 ms delay. If the fragment was detached in the
                    // meantime, updateBrowserPref would have no activity to query.
                    if (isAdded())
                        updateBrowserPref();
                }
            }, 500);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The divider drawable is drawn half a dp high, converted with QSApplication.dpToPx.
            // invalidateItemDecorations makes the list redraw with the new divider.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
            setDivider(drawable);
            int height = QSApplication.dpToPx(0.5f);
            setDividerHeight(height);
            getListView().invalidateItemDecorations();

            // Only after recreation: dialogs found by tag get this fragment as their listener
            // again. pendingColorPrefKey, which is not saved, is restored from whichever color
            // picker tag is present.
            if (savedInstanceState != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Fragment fragment = fm.findFragmentByTag("dialogSH");
                if (fragment != null) {
                    ((HideSearchEnginesDialogFragment) fragment).setEngineSelectedListener(this);
                }
                // The loop stops at the first color picker found and takes its tag as the pending
                // key.
                String[] colors = {"choosePrimaryColorPref", "chooseBackgroundColorPref", "chooseAccentColorPref"};
                for (String color : colors) {
                    fragment = fm.findFragmentByTag(color);
                    if (fragment != null) {
                        ((SpectrumDialog) fragment).setOnColorSelectedListener(this);
                        pendingColorPrefKey = color;
                        break;
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 1234) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri importFileUri = data.getData();
                        if (importFileUri != null) {
                            try {
                                // The current database is copied aside first so the catch block
                                // can roll a failed import back. The finally block deletes the
                                // copy.
                                File src = getActivity().getDatabasePath("search_history.db");
                                File dst = getActivity().getDatabasePath("search_history.db.backup");
                                if (src.exists())
                                    copyFile((PreferencesActivity) getActivity(), src, dst);
                                // The file is read up to one byte past the limit to learn its
                                // size; anything outside 10000..80000 bytes is rejected as not a
                                // history database.
                                byte[] buffer = new byte[80000 + 1];
                                int dataSize = 0;
                                try (InputStream inputStream = getContext().getContentResolver().openInputStream(importFileUri)) {
                                    // read may return fewer bytes than requested, so the loop
                                    // keeps filling from dataSize until the buffer holds 80001
                                    // bytes or the stream ends. A 50000-byte file ends with
                                    // dataSize 50000 and passes; a 90000-byte file stops at 80001
                                    // and fails the check below.
                                    for (int n; dataSize < buffer.length && (n = inputStream.read(buffer, dataSize, buffer.length - dataSize)) != -1; )
                                        dataSize += n;
                                }
                                if (dataSize < 10000 || dataSize > 80000) {
                                    throw new IOException("non-database file " + importFileUri.getPath() + ", file size = " + dataSize);
                                }

                                // Opening and closing both database handles through the helper
                                // before the file is overwritten leaves the helper with its
                                // connections closed while the raw bytes are written.
                                SQLiteOpenHelper dbHelper = SearchHistoryDbHelper.getInstance(getActivity());
                                dbHelper.getReadableDatabase().close();
                                dbHelper.getWritableDatabase().close();
                                try (FileOutputStream fOut = new FileOutputStream(src)) {
                                    fOut.write(buffer, 0, dataSize);
                                }
                                // The overwritten file is opened again through the helper and the
                                // rows in search_history are counted. Zero rows, or an exception
                                // such as a missing table, counts as a failed import.
                                long recordCount = DatabaseUtils.queryNumEntries(SearchHistoryDbHelper.getInstance(getActivity()).getReadableDatabase(), "search_history");
                                if (recordCount == 0) {
                                    throw new IOException("corrupt file " + importFileUri.getPath() + " or non-database file, 0 records");
                                }
                                Analytics.logActivityEvent(getActivity(), " ");
                                Toast.makeText(getContext(), getString(R.string.successful_import_of_file) + importFileUri.getPath(), Toast.LENGTH_LONG).show();
                                Analytics.logEventWithDetail("Backup_Or_Restore_Action", "Import_DB_Success", (recordCount + " records"));

                            } catch (Exception e) {
                                // On any failure the backup is copied back over the database. If
                                // there was no database before the import, the written file is
                                // deleted instead. The helper's handles are then opened and closed
                                // again.
                                Toast.makeText(getContext(), getString(R.string.error_importing_corrupt_file) + importFileUri.getPath(), Toast.LENGTH_LONG).show();
                                Analytics.logEvent("Backup_Or_Restore_Action", "Import_DB_Error");
                                FirebaseCrashlytics.getInstance().recordException(e);
                                File src = getActivity().getDatabasePath("search_history.db");
                                File dst = getActivity().getDatabasePath("search_history.db.backup");
                                if (dst.exists()) {
                                    try {
                                        copyFile((PreferencesActivity) getActivity(), dst, src);
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                } else
                                    src.delete();
                                SQLiteOpenHelper dbHelper = SearchHistoryDbHelper.getInstance(getActivity());
                                dbHelper.getReadableDatabase().close();
                                dbHelper.getWritableDatabase().close();
                            } finally {
                                // Runs on both success and failure, so the backup copy never
                                // outlasts the import.
                                File src = getActivity().getDatabasePath("search_history.db.backup");
                                if (src.exists())
                                    src.delete();
                            }
                        }
                    }
                }
            } else if (requestCode == 5678) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri exportFileUri = data.getData();
                        if (exportFileUri != null) {
                            // The whole database file is read into one array sized from its length
                            // and written to the chosen document. Any exception, from opening the
                            // descriptor to writing, ends in the error toast.
                            File src = getActivity().getDatabasePath("search_history.db");
                            try (ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(exportFileUri, "w");
                                 FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                                 RandomAccessFile f = new RandomAccessFile(src, "r")) {
                                byte[] b = new byte[(int) f.length()];
                                f.readFully(b);
                                outputStream.write(b);

                                Toast.makeText(getActivity(), R.string.file_exported_successfully, Toast.LENGTH_SHORT).show();
                                Analytics.logEvent("Backup_Or_Restore_Action", "Export_DB_Success");
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.error_file_was_not_exported, Toast.LENGTH_SHORT).show();
                                Analytics.logEvent("Backup_Or_Restore_Action", "Export_DB_Error");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Applies the picked color to the preference named by pendingColorPrefKey, logs the
         * color's resource name, then restarts the app.
         */
        public void onColorSelected(int color) {
            switch(pendingColorPrefKey) {
                case "choosePrimaryColorPref":
                    primaryColorPref.setColor(color);
                    break;
                case "chooseBackgroundColorPref":
                    backgroundColorPref.setColor(color);
                    break;
                // Only the accent color also calls SearchEngineManager.applyHighlightFormat. As
                // the last case it needs no break.
                case "chooseAccentColorPref":
                    accentColorPref.setColor(color);
                    SearchEngineManager.applyHighlightFormat(requireContext());
            }

            // look up the name of the color resource matching the chosen color, skipping "abc_" resources
            String name = "";
            try {
                // Walks every field of the generated R.color class and resolves each id to a
                // color. It stops at the first resource whose color equals the pick and whose name
                // does not start with abc_. If only abc_ resources match, the last such name is
                // kept; if none match, the name stays empty.
                for (Field f : R.color.class.getDeclaredFields()) {
                    int colorId = f.getInt(null);
                    try {
                        if (ContextCompat.getColor(getContext(), colorId) != color) {
                            continue;
                        }
                    } catch(Exception e) {
                        continue;
                    }
                    // Field.toString() ends with the fully qualified field name, so the text after
                    // the last dot is the bare resource name.
                    name = f.toString();
                    name = name.substring(name.lastIndexOf(".") + 1);
                    if(!name.startsWith("abc_")) {
                        break;
                    }
                }
            } catch (IllegalAccessException | SecurityException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Analytics.logEvent("Theme_Color_Change", name);

            restartApp();
        }

        /**
         * Time of the latest restartApp() call, in milliseconds from System.currentTimeMillis().
         */
        public static long lastRestartMillis;

        /**
         * Starts a new task that holds QuickSearchActivity with this screen's own intent on top.
         * After the restart the user lands back in settings, with the main screen beneath.
         */
        public void restartApp() {
            Context c = getActivity();

            // restart the app with a fresh task holding QuickSearchActivity and then this settings screen
            ArrayList<Intent> intentList = new ArrayList<>();

            intentList.add(new Intent(getActivity(), QuickSearchActivity.class));
            intentList.add(getActivity().getIntent());
            if (intentList.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
            }
            Intent[] firstIntents = intentList.toArray(new Intent[intentList.size()]);
            // The flags go on the first intent only. NEW_TASK together with CLEAR_TASK replaces
            // the existing task, and TASK_ON_HOME places the new task above the home screen. The
            // intent is copied before the flags are added.
            firstIntents[0] = new Intent(firstIntents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            c.startActivities(firstIntents, null);

            // A fade replaces the default transition for the restart.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            lastRestartMillis = System.currentTimeMillis();
        }
    }

    /**
     * Shows the personalized-ads choice. Each allow or disallow click appends a
     * timestamp-to-boolean entry to the JSON history stored under PERSONALIZED_ADS_CONSENT_HISTORY
     * and saves the current choice separately. The history can be expanded and collapsed inside
     * the dialog.
     */
    public static class AdConsentDialog extends DialogFragment implements View.OnClickListener {

        /**
         * Number of history rows added by the last show-history click, so the hide click removes
         * exactly those rows plus the divider.
         */
        public int consentHistorySize;
        /**
         * The boxed Integer tags identify the clicked view in onClick, where they are compared
         * with equals.
         */
        public static final Integer allowTag = 1;
        public static final Integer disallowTag = 2;
        public static final Integer showHistoryTag = 3;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            @SuppressLint("RestrictedApi")
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AdSettingsDialogLight);
            @SuppressLint("InflateParams")
            View image = LayoutInflater.from(getActivity()).inflate(R.layout.centered_image_and_text, null);
            builder.setCustomTitle(image);
            @SuppressLint("InflateParams")
            View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ad_settings, null);
            builder.setView(dialogContent);
            // The buttons and history link are looked up inside the scroll view, while the privacy
            // text is found from the inflated root.
            View contentView = dialogContent.findViewById(R.id.scroll_view);

            TextView adPrivacyTextView = (TextView) dialogContent.findViewById(R.id.ad_privacy_textview);
            // Html.fromHtml with a mode flag exists from API 24; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                adPrivacyTextView.setText(Html.fromHtml(getString(R.string.ad_privacy_description), Html.FROM_HTML_MODE_LEGACY));
            } else {
                @SuppressWarnings("deprecation")
                Spanned adPrivacyDescription = Html.fromHtml(getString(R.string.ad_privacy_description));
                adPrivacyTextView.setText(adPrivacyDescription);
            }
            // LinkMovementMethod makes the links in the HTML text clickable.
            adPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            Button allowRelevantAdsButton = (Button) contentView.findViewById(R.id.allow_relevant_ads_button);
            allowRelevantAdsButton.setTag(allowTag);
            allowRelevantAdsButton.setOnClickListener(this);
            Button disallowRelevantAdsButton = (Button) contentView.findViewById(R.id.disallow_relevant_ads_button);
            disallowRelevantAdsButton.setTag(disallowTag);
            disallowRelevantAdsButton.setOnClickListener(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String savedPrefData = prefs.getString("PERSONALIZED_ADS_CONSENT_HISTORY", null);
            // The history link appears only once at least one entry has been saved, and only then
            // does it receive its tag and listener.
            if (savedPrefData != null) {
                TextView consentHistoryLink = (TextView) contentView.findViewById(R.id.show_consent_history);
                consentHistoryLink.setVisibility(View.VISIBLE);
                consentHistoryLink.setTag(showHistoryTag);
                consentHistoryLink.setOnClickListener(this);
            }

            return builder.create();
        }

        @Override
        public void onClick(View v) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The view's tag is compared with equals against the boxed constants; each clickable
            // view here was given its tag when the dialog was created.
            if (v.getTag().equals(allowTag) || v.getTag().equals(disallowTag)) {

                Object action = v.getTag();
                Map<Long, Boolean> consentHistory;

                String savedPrefData = prefs.getString("PERSONALIZED_ADS_CONSENT_HISTORY", null);
                if (savedPrefData != null) {
                    // The stored JSON is read back through json-io and cast to a LinkedHashMap
                    // keyed by milliseconds. Insertion order is kept, and the history list shows
                    // entries in that order.
                    consentHistory = (LinkedHashMap<Long, Boolean>) JsonReader.jsonToJava(savedPrefData);
                } else {
                    consentHistory = new LinkedHashMap<>();
                }

                if (action.equals(allowTag)) { // allow
                    consentHistory.put(System.currentTimeMillis(), true);
                    prefs.edit().putBoolean("Ads_Consent_Personalized_Enabled", true).apply();
                    Analytics.logEvent("General_Button_Click", "Ads_Consent_Personalized_Enabled");
                } else if (action.equals(disallowTag)) { // disallow
                    consentHistory.put(System.currentTimeMillis(), false);
                    prefs.edit().putBoolean("Ads_Consent_Personalized_Enabled", false).apply();
                    Analytics.logEvent("General_Button_Click", "Ads_Consent_Personalized_Disabled");
                }

                String dataStr = JsonWriter.objectToJson(consentHistory);
                prefs.edit().putString("PERSONALIZED_ADS_CONSENT_HISTORY", dataStr).apply();

                // The toast and dismissal wait 300 ms. isAdded() skips them if the dialog is no
                // longer attached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.your_setting_was_saved, Toast.LENGTH_SHORT).show();
                            if(getDialog() != null)
                                getDialog().dismiss();
                        }
                    }
                }, 300);

            } else if(v.getTag().equals(showHistoryTag)) {

                Dialog dialog = getDialog();
                LinearLayout contentLayout = (LinearLayout) dialog.findViewById(R.id.dialog_content);

                TextView clickableText = (TextView) contentLayout.findViewById(R.id.show_consent_history);
                String clickableTextVisibleText = clickableText.getText().toString();
                // The link's current text shows which state the list is in. When it reads the
                // consent-history heading, the list is open and is collapsed here.
                if (clickableTextVisibleText.equals(getString(R.string.your_consent_history))) {
                    clickableText.setText(R.string.show_my_consent_history);
                    Analytics.logEvent("General_Button_Click", "Ads_Consent_Hide_History");
                    // Removal starts at child index 4, where the appended rows are expected to
                    // begin, and covers the rows plus the one divider. With 3 entries,
                    // removeViews(4, 4) removes children 4 to 7.
                    contentLayout.removeViews(4, 1 + consentHistorySize);

                } else {
                    clickableText.setText(R.string.your_consent_history);
                    Analytics.logEvent("General_Button_Click", "Ads_Consent_Show_History");

                    String savedPrefData = prefs.getString("PERSONALIZED_ADS_CONSENT_HISTORY", null);
                    if (savedPrefData != null) {
                        Map<Long, Boolean> consentHistory = (LinkedHashMap<Long, Boolean>) JsonReader.jsonToJava(savedPrefData);
                        consentHistorySize = consentHistory.size();

                        for(Map.Entry<Long, Boolean> entry : consentHistory.entrySet()) {
                            long key = entry.getKey();
                            Boolean isOptedIn = entry.getValue();
                            String optInStatus;
                            // A null value is the entry onCancel writes when no choice had been
                            // made.
                            if (isOptedIn == null)
                                optInStatus = getString(R.string.no_choice_made);
                            else
                                optInStatus = isOptedIn ? getString(R.string.relevant_ads_enabled) : getString(R.string.relevant_ads_disabled);
                            // The date pattern comes from a string resource, so each translation
                            // can set its own layout.
                            DateFormat df = new SimpleDateFormat(getString(R.string.date_format_with_day));
                            String date = df.format(new Date(key));

                            @SuppressLint("InflateParams")
                            View listItem = View.inflate(getActivity(), R.layout.list_item_consent_history, null);
                            TextView consentChoice = (TextView) listItem.findViewById(R.id.consent_choice);
                            TextView dateView = (TextView) listItem.findViewById(R.id.date);
                            consentChoice.setText(optInStatus);
                            dateView.setText(date);

                            contentLayout.addView(listItem);
                        }

                        // A 1 dp translucent gray line closes the list; it is the extra view
                        // counted in the removal above.
                        View hr = new View(getActivity());
                        int hrHeight = QSApplication.dpToPx(1);
                        hr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hrHeight));
                        hr.setBackgroundColor(0x458C8C8C);
                        contentLayout.addView(hr);

                        final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll_view);
                        // The scroll task is posted with a 100 ms delay rather than run at once.
                        scrollView.postDelayed(new SmoothScrollTask(this, scrollView), 100);
                    }
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            float deviceDensity = getResources().getDisplayMetrics().density;
            // Only phones in landscape at a density of 1.5 or more get a narrower dialog, at 72%
            // of the screen width: a 1920 px wide screen gives (int) 1382.4 = 1382 px.
            boolean widthIsSmallEnough = (QSApplication.isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && deviceDensity >= 1.5f);
            if (widthIsSmallEnough) {
                Dialog dialog = getDialog();
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int dialogWidth = (int) (screenWidth * 0.72);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = dialogWidth;
                dialog.getWindow().setAttributes(params);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Map<Long, Boolean> consentHistory;

            String savedPrefData = prefs.getString("PERSONALIZED_ADS_CONSENT_HISTORY", null);
            boolean dataHasBeenChanged = false;

            if (savedPrefData != null) {
                consentHistory = (LinkedHashMap<Long, Boolean>) JsonReader.jsonToJava(savedPrefData);
            } else {
                consentHistory = new LinkedHashMap<>();
            }

            if (!consentHistory.containsValue(true) && !consentHistory.containsValue(false)) {

                consentHistory.put(System.currentTimeMillis(), null);
                dataHasBeenChanged = true;
            }

            // The number of null entries decides whether the history needs trimming.
            int noChoiceCount = 0;

            for(Map.Entry<Long, Boolean> entry : consentHistory.entrySet()) {
                Boolean isOptedIn = entry.getValue();
                if (isOptedIn == null)
                    noChoiceCount++;
            }

            // keep at most two "no choice" entries by dropping the second one
            if (noChoiceCount >= 3) {
                // The iterator walks in insertion order, skips the first null entry and removes
                // the second, so the oldest no-choice entry survives. Nulls at t1, t2 and t3
                // become t1 and t3.
                Iterator<Map.Entry<Long, Boolean>> iterator = consentHistory.entrySet().iterator();
                int noChoiceEntriesEncountered = 0;
                while(iterator.hasNext()) {
                    Map.Entry<Long, Boolean> entry = iterator.next();
                    Boolean isOptedIn = entry.getValue();
                    if (isOptedIn == null) {
                        if (noChoiceEntriesEncountered == 1) {
                            iterator.remove();
                            dataHasBeenChanged = true;
                            break;
                        } else
                            noChoiceEntriesEncountered++;
                    }
                }
            }

            // The JSON is rewritten only when an entry was added or removed.
            if (dataHasBeenChanged) {
                String dataStr = JsonWriter.objectToJson(consentHistory);
                prefs.edit().putString("PERSONALIZED_ADS_CONSENT_HISTORY", dataStr).apply();
            }

            // contains is checked first because getBoolean's default would otherwise hide whether
            // a choice was ever saved.
            if (prefs.contains("Ads_Consent_Personalized_Enabled")) {
                String savedConsent = prefs.getBoolean("Ads_Consent_Personalized_Enabled", true) ? "enabled" : "disabled";
                Analytics.logEventWithDetail("General_Button_Click", "Ads_Consent_No_Change", savedConsent);
            } else {
                Analytics.logEvent("General_Button_Click", "Ads_Consent_No_Choice_Made");
            }
        }
    }

    /**
     * Lets the user choose the background opacity with a seek bar. On OK the value goes into the
     * static backgroundImageOpacityLevel and the preference summary, and it reaches the caller
     * through finish().
     */
    public static class BackgroundBrightnessDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

        public SeekBar seekbar;
        public TextView backgroundIntensityText;
        public PreferencesFragment prefsFragment;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.background_image_brightness);
            @SuppressLint("InflateParams")
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_background_brightness_seekbar, null);
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, this);
            // Cancel has no listener, so cancelling leaves both the static level and the summary
            // unchanged.
            builder.setNegativeButton(android.R.string.cancel, null);

            seekbar = (SeekBar) dialogView.findViewById(R.id.seekbar);
            seekbar.setOnSeekBarChangeListener(this);
            backgroundIntensityText = (TextView) dialogView.findViewById(R.id.current_slider_value);
            // Set after the listener is attached, so onProgressChanged fills the percentage label
            // whenever the level differs from the bar's starting progress.
            seekbar.setProgress(backgroundImageOpacityLevel);

            return builder.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The settings fragment is found by the tag the activity used, so the OK handler can
            // update its summary. The cast requires the host to be PreferencesActivity.
            prefsFragment = (PreferencesFragment) ((PreferencesActivity) context).getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The label already holds the formatted percent text from onProgressChanged, so it is
            // copied as the summary unchanged.
            prefsFragment.backgroundOpacityPref.setSummary(backgroundIntensityText.getText());
            backgroundImageOpacityLevel = seekbar.getProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String percent = progress + "\u200E %";
            backgroundIntensityText.setText(percent);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    /**
     * Copies the whole file through channels. transferFrom writes from position 0 up to the
     * source's size, and FileOutputStream truncates any existing destination first.
     */
    public static void copyFile(PreferencesActivity activity, File sourceFile, File destFile) throws IOException {
        try (FileChannel src = new FileInputStream(sourceFile).getChannel();
             FileChannel dst = new FileOutputStream(destFile).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        }
    }
}
