/*
 * Main search screen that hosts QuickSearchFragment, or that forwards to the mini UI when that
 * preference is on. onCreate first drops duplicate launcher launches, then either redirects and
 * finishes, or logs the launch source, picks window features and adds the fragment under a fixed
 * tag. onNewIntent and onBackPressed find the fragment by that tag to handle widget relaunches,
 * voice search and reorder mode. The static freshlyStarted flag ties launches together: it gates
 * the mini-UI redirect and launch analytics, and a Back finish sets it again. onDestroy clears
 * input-method references to this activity on Android P and older.
 */
package net.garvovel.QuickSearch.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Field;

import app.searchui.QuickSearchFragment;
import app.searchui.SearchEngineAdapter;

import analytics.Analytics;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearch.prefs.PreferencesActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class QuickSearchActivity extends BaseAppCompatActivity {
    /**
     * Static, so it outlives single activity instances in the process; cleared after the first
     * full onCreate and set back to true when Back finishes the activity.
     */
    public static boolean freshlyStarted = true;
    /**
     * -1 means the launch did not come from the widget.
     */
    public int appWidgetId;
    /**
     * True only between onResume and onPause; onKeyUp ignores keys while it is false.
     */
    public boolean resumed;
    public boolean actionBarShown;
    public String orientationName;
    public SharedPreferences sharedPreferences;
    /**
     * onCreate adds the fragment under this tag, and onNewIntent and onBackPressed look it up with
     * it.
     */
    private static final String FRAG_TAG_QS = "QS_FRAGMENT";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launched from the launcher on top of an existing task: just close.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        // see if we should launch the mini ui
        boolean launchingMiniUI = false;
        String keyPreferenceMiniUI = "enableMiniUI";
        sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // Redirect only on a fresh start that is not a state restore, so recreating this activity
        // does not jump to the mini UI again.
        if (sharedPreferences.getBoolean(keyPreferenceMiniUI, false) && freshlyStarted && savedInstanceState == null) {
            boolean voiceSearch = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
            appWidgetId = getIntent().getIntExtra("appWidgetId", -1);

            Intent intent = new Intent()
                    .setClass(this, QuickSearchMiniActivity.class)
                    .setAction(getIntent().getAction())
                    .putExtra("appWidgetId", this.appWidgetId)
                    .putExtra("voiceSearchButtonPressed", voiceSearch)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT));
            // CLEAR_TOP with SINGLE_TOP brings an existing mini activity in the task to the front
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            launchingMiniUI = true;
        }

        if (launchingMiniUI) {
            // Finishing here keeps this screen from staying behind the mini UI; the rest of
            // onCreate, including the freshlyStarted reset, is skipped.
            finish();
            return;
        }

        // The orientation name is used only in log and Crashlytics messages.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationName = "Landscape";
        } else {
            orientationName = "Portrait";
        }

        // check intents
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        QSApplication.logMessage("QuickSearchActivity.onCreate(): " + orientationName
                + ", savedInstanceState = "
                + (savedInstanceState == null ? "null" : "active")
                + ". appLaunchedFromWidget = " + (appWidgetId != -1)
                + ", activityWasFreshlyStarted = " + freshlyStarted);

        // Log the App Launched event with its launch source on a fresh start.
        if (freshlyStarted) {
            // Checked in order, so a launch carrying both the voice flag and a widget id counts as
            // a voice launch.
            String launchSource;
            if (getIntent().getBooleanExtra("voiceSearchButtonPressed", false)) {
                launchSource = "From_Widget_Voice";
            } else if (appWidgetId != -1) {
                launchSource = "From_Widget_Search";
            } else if (Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
                launchSource = "From_Home_Long_Press";
            } else if (getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
                launchSource = "From_Text_Selection_Menu";
            } else {
                launchSource = "From_App_Icon";
            }

            int customLocaleListPosition = sharedPreferences.getInt("customLocaleListPosition", 0);
            // Position 0 means no custom locale; any higher position adds the resolved locale to
            // the event.
            if (customLocaleListPosition > 0) {
                java.util.Locale locale = LocaleChooserActivity.LocaleListFragment.LocaleUtils
                        .getLocale(this, customLocaleListPosition);
                Analytics.logEventWithDetail(
                        "App_Launched", launchSource, "Custom_Locale: " + locale);
            } else {
                Analytics.logEvent("App_Launched", launchSource);
            }

            // Later recreations in this process neither log App_Launched again nor redirect to the
            // mini UI.
            freshlyStarted = false;
        }

        // Choose the window features depending on device type and orientation.
        if (QSApplication.hasPermanentMenuKey && QSApplication.isPhone && getResources().getDisplayMetrics().widthPixels < 400) {
            // Window features must be requested before content is added, so this runs before the
            // fragment below; small phones with a hardware menu key and under 400 px of width get
            // no title bar.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (QSApplication.isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            // Only this branch asks for the support action bar, so actionBarShown is true only
            // here.
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR); // support action bar


            actionBarShown = true;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                // The title is set from R.string.icon_title only while a custom locale is active.
                if (QSApplication.customLocale != null) {
                    actionBar.setTitle(R.string.icon_title);
                }
            }
        }

        // Add the fragment on first creation only.
        if (savedInstanceState == null) {
            // On a restore the FragmentManager rebuilds the fragment itself, so adding it again
            // would stack a second copy.
            FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, new QuickSearchFragment(), FRAG_TAG_QS);
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The cleanup below runs only on API 28 (Android P) and lower.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return;

        // Clear InputMethodManager fields that still reference a view of this activity.
        {
            InputMethodManager inputMethodManager = null;
            try {
                inputMethodManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
            } catch (Throwable ignored) {}

            if (inputMethodManager == null) return;

            // Private InputMethodManager field names read by reflection; a missing field throws,
            // is recorded below and the loop moves to the next name.
            String[] fields = new String[] { "mCurRootView", "mServedView", "mNextServedView" };
            for (String field : fields) {
                try {
                    Field fld = inputMethodManager.getClass().getDeclaredField(field);
                    if (fld != null) {
                        if (!fld.isAccessible()) fld.setAccessible(true);
                        Object view = fld.get(inputMethodManager);
                        if (view instanceof View) {
                            Object context = ((View) view).getContext();
                            // Only views whose context is this activity, directly or through an
                            // AppCompat TintContextWrapper, are cleared; views of other contexts
                            // are left alone.
                            if (context == this) { // Set to null if it's the full ActivityContext
                                fld.set(inputMethodManager, null);
                            } else if (context instanceof androidx.appcompat.widget.TintContextWrapper) {
                                Context baseContext = ((androidx.appcompat.widget.TintContextWrapper) context).getBaseContext();
                                if (baseContext == this) { // Set to null if it's the full ActivityContext
                                    fld.set(inputMethodManager, null);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        QSApplication.logMessage("QuickSearchActivity.onPause()");

        super.onPause();

        resumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        QSApplication.logMessage("QuickSearchActivity.onResume()");

        resumed = true;
    }

    /**
     * Handles a relaunch from the search widget by updating the QuickSearchFragment.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The stored widget id is replaced on every new intent; -1 means not a widget launch.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        QSApplication.logMessage(getClass().getSimpleName()
                + ".onNewIntent(). App relaunched from widget = "
                + (appWidgetId != -1));

        // While finishing, the fragment update is skipped and a non-fatal error is recorded
        // instead.
        if (isFinishing()) {
            String errorMessage = "Prevented NullPointerException in onNewIntent(). currentOrientation = " + orientationName;
            FirebaseCrashlytics.getInstance().recordException(new Throwable(errorMessage));
            return;
        }

        QuickSearchFragment qsFragment = (QuickSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_QS);
        if (qsFragment != null) {
            // Only a widget relaunch updates the fragment; other new intents change only
            // appWidgetId.
            if (appWidgetId != -1) {
                // Show the keyboard.
                qsFragment.getActivity()
                        .getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // Restore the selected search engine.
                qsFragment.restoreSelectedEngine(appWidgetId, null);
                // Runs after restoreSelectedEngine so the adapter highlights the engine position
                // it restored.
                qsFragment.engineAdapter.selectPosition(qsFragment.lastChosenEnginePosition);

                // Check if the voice search button was pressed. Invoke the voice input system.
                qsFragment.voiceSearchPressed = intent.getBooleanExtra(
                    "voiceSearchButtonPressed", false);
                if (qsFragment.voiceSearchPressed) {
                    // onNewIntent does not call setIntent, so getIntent still returns the original
                    // launch intent; removing the flag there stops a later read of it from
                    // starting voice search again.
                    qsFragment.getActivity().getIntent().removeExtra("voiceSearchButtonPressed");
                    qsFragment.startVoiceSearch();
                }
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false without calling super drops the key release.
        if (!resumed) {
            // Ignore key releases while the activity is not resumed.
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles the Back key while the QuickSearchFragment is visible: leaves re-order mode if it is
     * active, otherwise finishes the activity.
     */
    @Override
    public final void onBackPressed() {
        QSApplication.logMessage("QuickSearchActivity.onBackPressed()");

        QuickSearchFragment qsFragment = (QuickSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG_QS);
        // If the fragment is missing or hidden, Back does nothing, because super.onBackPressed is
        // never called.
        if (qsFragment != null && qsFragment.isVisible()) {
            // Pending search text and the restart timestamp are reset before the reorder check, so
            // both are cleared even when Back only leaves reorder mode.
            QuickSearchFragment.pendingSearchText = null;
            PreferencesActivity.PreferencesFragment.lastRestartMillis = 0;

            // If the list of shortcuts is currently in "re-order mode", exit the mode.
            SearchEngineAdapter adapter = qsFragment.engineAdapter;
            boolean handled = false;
            // The first Back only leaves reorder mode, and a second Back closes the screen.
            if (adapter.reorderMode) {
                adapter.setReorderMode(false);
                handled = true;
            }
            if (!handled) {
                // Setting this lets the next launch in the same process log App_Launched again and
                // redirect to the mini UI if that is enabled.
                freshlyStarted = true;
                finish();
            }
        }
    }
}
