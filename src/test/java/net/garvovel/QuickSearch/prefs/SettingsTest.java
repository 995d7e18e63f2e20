/*
 * Robolectric tests that drive the settings screen the way a user reaches and uses it. Each test
 * starts the preferences activity from the intent a search screen sends, taps rows of its
 * preference list and works the dialogs those taps open. It then checks the default shared
 * preferences, the result intent handed back and the static engine state in SearchEngineManager.
 * The static helpers tap, idle, dialog and views are package-visible, so other tests in the
 * package can reuse them. freshProcess runs before each test because SearchEngineManager keeps its
 * preferences and engine order in static fields.
 */
package net.garvovel.QuickSearch.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;
import search.SearchEngineHints;
import search.SearchEngineManager;

/** The settings screen, opened as the search screens open it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application's default preferences, the single store every test asserts against;
     * freshProcess also points SearchEngineManager at it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set only by openFromMain, so a test that hands a result back to the main screen must have
     * opened settings through that helper first.
     */
    private QuickSearchActivity main;

    @Before
    public void freshProcess() {
        // Set before any activity is built, so the search screens start as they would in a new
        // process.
        QuickSearchActivity.freshlyStarted = true;
        SearchEngineManager.prefs = prefs; // statics outlive the test's application
        // loadOrder reads from the preferences assigned just above, so the assignment has to come
        // first.
        SearchEngineManager.loadOrder();
    }

    /** Opens the settings from the main search screen's menu, as a user does. */
    private PreferencesActivity openFromMain() {
        // setup runs create, start and resume, so the options menu exists before the click.
        main = Robolectric.buildActivity(QuickSearchActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Robolectric records the started intent instead of launching it, so the settings activity
        // is built from that same intent with whatever extras the main screen added.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    private static PreferencesActivity.PreferencesFragment fragment(FragmentActivity activity) {
        // The settings activity is expected to host its fragment under this tag; the cast fails
        // the test if a different fragment is found there.
        return (PreferencesActivity.PreferencesFragment) activity.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT");
    }

    /** Taps the row of a preference in a settings list. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        Preference pref = fragment.findPreference(key);
        RecyclerView list = fragment.getListView();
        // The list's adapter also implements the position callback, which maps a preference object
        // to the adapter row that shows it.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(pref);
        list.scrollToPosition(position);
        // Scrolling alone creates no rows in a RecyclerView that is never drawn; measuring and
        // laying it out at a fixed 1080 by 1920 binds the view holders, so the lookup below
        // returns a row rather than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Clicking the row's item view runs the preference's own click handling, such as toggling
        // a checkbox or showing a dialog fragment.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Dialog fragments are committed through posted transactions, so the looper must run
        // before a caller looks for the dialog.
        idle();
    }

    static void idle() {
        // Runs main-looper tasks due within the next second, which also covers short delays such
        // as the one before the browser summary is filled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        // Dialogs are shown as dialog fragments found by tag; the assertion's message names the
        // tag when it is missing.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog();
    }

    /**
     * Depth-first collection of every view of the given type under root, root included; found is
     * both the accumulator and the result, so callers pass a new empty list.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static Intent finishAndGetResult(Activity activity) {
        // finish runs before the result is read, so a result the activity sets while finishing is
        // included.
        activity.finish();
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void opensFromBothSearchScreensWithTheirEntries_andACheckboxTakesEffect() {
        // The mini screen opens settings through handleMenuItem directly rather than through a
        // menu click.
        QuickSearchMiniActivity mini = Robolectric.buildActivity(QuickSearchMiniActivity.class).setup().get();
        mini.handleMenuItem(R.id.menu_settings);
        Intent fromMini = shadowOf(mini).getNextStartedActivity();
        PreferencesActivity.PreferencesFragment f = fragment(Robolectric.buildActivity(PreferencesActivity.class, fromMini).setup().get());
        // Opened from the mini screen, these three background and keyboard rows must be absent.
        assertNull(f.findPreference("backgroundImageOpacityOption"));
        assertNull(f.findPreference("chooseBackgroundColorPref"));
        assertNull(f.findPreference("showVirtualKeyboardImmediately"));

        PreferencesActivity settings = openFromMain();
        f = fragment(settings);
        // From the main screen the same rows are present, so the intent each screen sends decides
        // which rows show.
        assertNotNull(f.findPreference("backgroundImageOpacityOption"));
        assertNotNull(f.findPreference("showVirtualKeyboardImmediately"));
        // enableHttps defaults to true here, so a single tap turns it off.
        tap(f, "enableHttps");
        assertFalse(prefs.getBoolean("enableHttps", true));
        // back on the search screen, the engines' URLs follow the setting
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, finishAndGetResult(settings));
        // The first engine in the current order is checked; once the main screen has received the
        // result, its search URL should use plain http.
        int engineId = SearchEngineManager.engineOrder.get(0);
        assertTrue(SearchEngineManager.engines.get(engineId).searchUrl.startsWith("http://"));
    }

    @Test
    public void brightnessDialogReturnsTheLevelAndTheSearchScreenAppliesIt() {
        PreferencesActivity settings = openFromMain();
        // The brightness row opens a slider dialog tagged dialogBI.
        tap(fragment(settings), "backgroundImageOpacityOption");
        AlertDialog dialog = (AlertDialog) dialog(settings, "dialogBI");
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(40);
        // The label follows the slider as it moves; the left-to-right mark keeps the percent sign
        // after the number in right-to-left text.
        assertEquals("40\u200E %", ((TextView) dialog.findViewById(R.id.current_slider_value)).getText().toString());
        // Confirming writes the level into the preference summary as well.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("40\u200E %", fragment(settings).findPreference("backgroundImageOpacityOption").getSummary().toString());

        // The level goes back as an int extra; -1 as the default tells a missing extra apart from
        // a real level.
        Intent result = finishAndGetResult(settings);
        assertEquals(40, result.getIntExtra("backgroundImageOpacityLevel", -1));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the fade runs to its end
        // 85 is only the default passed to getInt, so a pass means 40 was stored once the main
        // screen received the result and its fade ended.
        assertEquals(40, prefs.getInt("backgroundImageOpacityLevel", 85));
    }

    /** Opens the colour picker of a colour setting and returns its swatches. */
    private static List<View> swatches(PreferencesActivity settings, String key) {
        tap(fragment(settings), key);
        List<View> found = new ArrayList<>();
        // Swatches are recognised by their GradientDrawable backgrounds, and the picker dialog is
        // tagged with the preference key itself.
        for (View v : views(dialog(settings, key).getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (v.getBackground() instanceof GradientDrawable) found.add(v);
        }
        return found;
    }

    @Test
    public void colourPicksAreStoredRestartTheAppAndStyleTheNextScreen() {
        PreferencesActivity settings = openFromMain();
        // The colours are read from resources rather than written as numbers, so the asserts
        // follow any change to the palette.
        int blue = settings.getColor(R.color.primary_dark_blue);
        int orange = settings.getColor(R.color.primary_dark_orange);
        List<View> swatches = swatches(settings, "choosePrimaryColorPref");
        // The primary palette shows four swatches, so index 3 is its last.
        assertEquals(4, swatches.size());
        swatches.get(3).performClick(); // orange, the last of primary_colors
        idle();
        // Blue is only the default passed to getInt, so a pass means orange was stored.
        assertEquals(orange, prefs.getInt("choosePrimaryColorPref", blue));

        // restartApp: a fresh task of the search screen with these settings on top, extras kept
        Intent second = shadowOf(settings).getNextStartedActivity();
        // The restart is expected to start two activities: the settings screen, which keeps its
        // extra telling it the main screen is in use, and the search screen, which is started in a
        // cleared new task.
        Intent first = shadowOf(settings).getNextStartedActivity();
        assertEquals(QuickSearchActivity.class.getName(), first.getComponent().getClassName());
        // CLEAR_TASK takes effect only together with NEW_TASK, so both bits are checked.
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (first.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(second.getBooleanExtra("MainUIisInUse", false));

        // A new settings activity built from the restart intent shows whether the stored colour is
        // applied as the theme when the activity is created.
        PreferencesActivity restarted = Robolectric.buildActivity(PreferencesActivity.class, second).setup().get();
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, data holds the final colour value rather than a resource
        // reference.
        restarted.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        assertEquals(orange, value.data);
        assertEquals(orange, restarted.getWindow().getNavigationBarColor());

        // the accent colour also changes the suggestion highlight
        swatches(restarted, "chooseAccentColorPref").get(2).performClick(); // red
        // The accent is expected to appear in the highlight tag as six hex digits; masking with
        // 0xFFFFFF drops the alpha first, so for example 0xFFD32F2F formats as #D32F2F.
        assertTrue(SearchEngineHints.openTag.contains(String.format("#%06X", 0xFFFFFF & restarted.getColor(R.color.accent_vivid_red))));

        // the background colour shows behind the main search screen
        swatches(restarted, "chooseBackgroundColorPref").get(1).performClick(); // green
        // A freshly built main screen is used, so the stored background colour must be read when
        // that screen is created.
        View background = Robolectric.buildActivity(QuickSearchActivity.class).setup().get().findViewById(R.id.search_activity_main_layout);
        // Alpha is masked off on both sides, so only the colour channels have to match.
        assertEquals(restarted.getColor(R.color.background_image_green) & 0xFFFFFF, ((ColorDrawable) background.getBackground()).getColor() & 0xFFFFFF);

        // the coloured navigation bar can be switched off
        tap(fragment(restarted), "colorTheNavigationBar");
        // The setting defaults to true, so one tap turns the coloured bar off.
        assertFalse(prefs.getBoolean("colorTheNavigationBar", true));
        // Another activity built from the same intent now leaves the bar uncoloured, even though
        // orange is still the stored primary colour.
        Activity plain = Robolectric.buildActivity(PreferencesActivity.class, second).setup().get();
        assertTrue(orange != plain.getWindow().getNavigationBarColor());
    }

    @Test
    public void hiddenEnginesAreSavedAndReported() {
        PreferencesActivity settings = openFromMain();
        // The engine switch opens a dialog tagged dialogSH whose rows follow allEngineIds, so row
        // 1 is the engine at index 1.
        tap(fragment(settings), "switchSearchEnginesOnOrOff");
        AlertDialog dialog = (AlertDialog) dialog(settings, "dialogSH");
        // The first ListView under the dialog's decor view holds the engine rows.
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        int hiddenId = SearchEngineManager.allEngineIds.get(1);
        // Clicking a checked row unchecks it; the view, position and id are passed consistently
        // for the click listener.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Hidden ids are stored as a list in which every id ends with a comma; a single hidden id
        // 7, for example, is stored as "7,".
        assertEquals(hiddenId + ",", prefs.getString("hiddenSearchEngineIDs", ""));
        // The hidden engine also leaves the static order at once, before any screen reloads it.
        assertFalse(SearchEngineManager.engineOrder.contains(hiddenId));
        // The result carries a flag that the engine switches changed.
        assertTrue(finishAndGetResult(settings).getBooleanExtra("switchSearchEnginesOnOrOff", false));
    }

    /**
     * Registers a resolve entry for an ACTION_VIEW intent on exactly this Uri, with the package,
     * activity name and label a browser chooser would read.
     */
    private static void addBrowser(String pkg, String label, Uri data) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.processName = pkg + ":browser";
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, data), info);
    }

    @Test
    public void preferredBrowserIsStoredAsItsPackageAndShownInTheSummary() {
        // Both browsers are registered for one sample web address.
        Uri any = Uri.parse("http://www.internet.com");
        addBrowser("org.example.alpha", "Alpha Browser", any);
        addBrowser("org.example.beta", "Beta Browser", any);
        addBrowser("android", "Android System", Uri.parse("http://")); // no default browser set
        PreferencesActivity settings = openFromMain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the summary is filled 500 ms after onResume
        // With no stored choice, the summary reads ask-every-time once the delayed fill has run.
        assertEquals(settings.getString(R.string.system_default_ask_every_time), fragment(settings).findPreference("chooseWebBrowser").getSummary());

        tap(fragment(settings), "chooseWebBrowser");
        AlertDialog dialog = (AlertDialog) dialog(settings, "dialogCB");
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        assertEquals(3, list.getAdapter().getCount()); // "ask every time" + the two browsers
        // Row 0 is the ask-every-time entry, so row 2 is the second browser.
        list.performItemClick(list.getChildAt(2), 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The choice is stored as the package name, while the summary shows the label.
        assertEquals("org.example.beta", prefs.getString("userPreferredBrowser", null));
        assertEquals("Beta Browser", fragment(settings).findPreference("chooseWebBrowser").getSummary());
    }

    @Test
    public void adConsentAndItsHistoryAreStored() {
        PreferencesActivity settings = openFromMain();
        // The advertising row opens a dialog tagged dialogAS.
        tap(fragment(settings), "advertisingSettings");
        dialog(settings, "dialogAS").findViewById(R.id.allow_relevant_ads_button).performClick();
        idle();
        // The default passed is false, so a pass means the allow button stored true.
        assertTrue(prefs.getBoolean("Ads_Consent_Personalized_Enabled", false));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("dialogAS")); // closed after the toast

        tap(fragment(settings), "advertisingSettings");
        Dialog dialog = dialog(settings, "dialogAS");
        // The content layout holds four rows of its own, and history rows are appended below them.
        LinearLayout content = dialog.findViewById(R.id.dialog_content);
        TextView historyLink = dialog.findViewById(R.id.show_consent_history);
        // Once a choice has been made, the history link is shown.
        assertEquals(View.VISIBLE, historyLink.getVisibility());
        historyLink.performClick();
        assertEquals(4 + 1 + 1, content.getChildCount()); // one history row and the divider line
        // Child 4 is the first appended row, and it shows the choice just made.
        assertEquals(settings.getString(R.string.relevant_ads_enabled), ((TextView) content.getChildAt(4).findViewById(R.id.consent_choice)).getText());
        // A second click folds the history away, leaving the four fixed rows.
        historyLink.performClick();
        assertEquals(4, content.getChildCount());
        dialog.findViewById(R.id.disallow_relevant_ads_button).performClick();
        idle();
        // The default passed is true, so a pass means the disallow button stored false.
        assertFalse(prefs.getBoolean("Ads_Consent_Personalized_Enabled", true));
    }

    @Test
    public void consentHistoryRoundTripKeepsAtMostTwoNoChoiceEntries() {
        PreferencesActivity settings = openFromMain();
        // Each pass opens the dialog and cancels it, which records a visit that ended without a
        // choice.
        for (int i = 0; i < 3; i++) {
            tap(fragment(settings), "advertisingSettings");
            dialog(settings, "dialogAS").cancel();
            idle();
        }
        // The history is stored as JSON of a map from time to choice and is parsed here with the
        // json-io reader.
        java.util.Map<?, ?> history = (java.util.Map<?, ?>) com.cedarsoftware.util.io.JsonReader.jsonToJava(prefs.getString("PERSONALIZED_ADS_CONSENT_HISTORY", null));
        // Three cancels leave only two entries.
        assertEquals(2, history.size());
        // A null value marks a visit with no choice.
        assertTrue(history.values().stream().allMatch(v -> v == null));
        // Keys come back from the JSON as Long timestamps.
        for (Object time : history.keySet()) assertTrue(time instanceof Long);
    }
}
