/*
 * Robolectric tests of the launcher search screen used as a person would use it. Each test starts
 * QuickSearchActivity from an intent through start, acts on its views, menu and dialogs, and then
 * reads the intents it started, the default shared preferences and the static engine order in
 * SearchEngineManager. freshProcess points SearchEngineManager at this run's preferences and
 * reloads the order before each test. defaultOrderForTheNextTest clears the preferences and
 * reloads the order afterwards, because those statics outlive a single test. The helpers wrap the
 * main-looper idling that posted work needs and the checks that recur, such as which engine is
 * selected.
 */
package net.garvovel.QuickSearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.searchui.QuickSearchFragment;
import net.garvovel.QuickSearch.R;
import search.SearchEngineHints;
import search.SearchEngineManager;

/** The launcher screen used as a person would: type, tap, and read the intents and preferences that come out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so tests can drive pause, stop and destroy, which is when the screen saves its state to
     * preferences.
     */
    private ActivityController<QuickSearchActivity> controller;
    private QuickSearchActivity activity;
    /**
     * The fragment under QS_FRAGMENT owns the search field, engine adapter, snackbar and overflow
     * menu that the tests read.
     */
    private QuickSearchFragment fragment;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // What a new process has: this run's preferences and the order they give
        QuickSearchActivity.freshlyStarted = true;
        SearchEngineManager.prefs = prefs;
        SearchEngineManager.loadOrder();
    }

    @After
    public void defaultOrderForTheNextTest() {
        // commit writes synchronously, so the store is empty before loadOrder reads it.
        prefs.edit().clear().commit();
        // Reloading from empty preferences puts the static order back to its default for the next
        // test.
        SearchEngineManager.loadOrder();
    }

    private void start(Intent intent) {
        // An intent without a component, such as the ACTION_MAIN one, is aimed at the search
        // screen; an explicit intent keeps its own target.
        if (intent.getComponent() == null) intent.setClass(app, QuickSearchActivity.class);
        controller = Robolectric.buildActivity(QuickSearchActivity.class, intent).setup();
        activity = controller.get();
        fragment = (QuickSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");
        // Runs the work the screen posts during start-up before the test acts.
        ShadowLooper.idleMainLooper();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private static void later(long ms) {
        // Advances the main looper clock by ms and runs delayed tasks that are due by then, such
        // as the snackbar that appears after a delay.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        // performClick returns true only when a click listener is attached, so the assert catches
        // a button that is not wired.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view_list_of_search_engines);
    }

    private void tapEngineRow(int position) {
        // The position is a child index among the visible rows, which matches the adapter position
        // only while the list is scrolled to the top.
        list().getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertSelected(int engineId) {
        // An engine counts as selected when the field's hint is its search label and the logo was
        // created from its logo resource.
        assertEquals(SearchEngineHints.getSearchLabel(activity, engineId), fragment.searchField.getHint().toString());
        ImageView logo = activity.findViewById(R.id.search_engine_logo);
        assertEquals(SearchEngineManager.engines.get(engineId).logoRes, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    private void type(String text) {
        fragment.searchField.setText(text);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String resultsUrl(int engineId, String encodedQuery) {
        // The expected results address is the engine's URL prefix followed by the already encoded
        // query.
        return SearchEngineManager.engines.get(engineId).searchUrl + encodedQuery;
    }

    /**
     * Registers an installed activity that handles http and https views, so the package manager
     * can resolve a browser for the search.
     */
    private static void installBrowser(String pkg) {
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, root included, or null when
        // there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog shownDialog() {
        // ShadowDialog tracks the most recently created dialog; the assert requires it to be an
        // AlertDialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void searchOpensTheEnginesResultsInTheBrowser() {
        // With autoClearText on, the field should be empty once the screen stops.
        prefs.edit().putBoolean("autoClearText", true).commit();
        start();
        tapEngineRow(2); // Bing in the default order 0, 2, 10, ...
        // A space and an ampersand test form encoding: the space becomes + and the ampersand
        // becomes %26.
        type("cats & dogs");
        click(R.id.search_button);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(resultsUrl(10, "cats+%26+dogs"), view.getDataString());
        // With no preferred browser stored, the intent names no package and the system picks the
        // handler.
        assertNull(view.getPackage());

        // The keyboard's search action does the same
        fragment.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(resultsUrl(10, "cats+%26+dogs"), nextStarted().getDataString());
        // Each of the two searches counted one launch.
        assertEquals(2, prefs.getInt("numberOfSearchLaunches", 0));

        // Pausing and stopping, without destroying, is enough to clear the text and save the last
        // engine.
        controller.pause().stop();
        assertEquals("", fragment.searchField.getText().toString()); // autoClearText
        assertEquals(10, prefs.getInt("lastChosenSearchEngine", -1));
        controller.destroy();

        // The second start reads the saved engine and selects it again.
        start();
        assertSelected(10);
    }

    @Test
    public void engineListSelectsCyclesAndReorders() {
        prefs.edit().putInt("lastChosenSearchEngine", 4).commit(); // eBay, the last row, not yet on screen
        start();

        // A long press offers show/hide, reorder and cancel; reorder shows the drag handles
        list().getChildAt(0).performLongClick();
        // Lets the long-press dialog be shown before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog customise = ShadowDialog.getLatestDialog();
        assertTrue(customise.findViewById(R.id.switch_items_on_or_off).isShown() && customise.findViewById(R.id.cancel_button).isShown());
        customise.findViewById(R.id.reorder_items).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing reorder closes the dialog.
        assertFalse(customise.isShowing());
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.drag_handle).getVisibility());

        // Drag Google (row 0) below Yahoo (row 1)
        View row = list().getChildAt(0);
        // The drag starts at the centre of row 0.
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth of 1.2 row heights, carry the row past the middle of the next
        // row; idling after each move lets the drag's posted work run.
        for (int i = 1; i <= 10; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.2f * i / 10, 0));
            ShadowLooper.idleMainLooper();
        }
        // Lifting at 1.2 row heights below the start ends the drag.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        ShadowLooper.idleMainLooper();
        // After the drag, engines 2 and 0 have swapped places.
        assertEquals(Arrays.asList(2, 0, 10), SearchEngineManager.engineOrder.subList(0, 3));

        // Destroying the screen writes the order and the selected engine to preferences.
        controller.pause().stop().destroy();
        // The stored order string is expected to end in "en", the same suffix the hidden-engines
        // test appends after its JSON list.
        assertTrue(prefs.getString("reorderedSearchEngines", "").endsWith("en"));
        assertEquals(4, prefs.getInt("lastChosenSearchEngine", -1));

        // The next process loads the saved order
        SearchEngineManager.engineOrder.clear();
        SearchEngineManager.loadOrder();
        start();
        // Row 0 now shows engine 2's name.
        assertEquals(SearchEngineManager.getName(2), ((TextView) list().getChildAt(0).findViewById(R.id.search_name)).getText());
        assertSelected(4);
        // After the swap, row 1 holds engine 0.
        tapEngineRow(1);
        assertSelected(0);
        click(R.id.search_engine_logo); // the logo cycles on to the next engine
        // In the saved order 2, 0, 10, the logo moves on from engine 0 to engine 10.
        assertSelected(10);
    }

    @Test
    public void voiceResultFillsTheField() {
        start();
        click(R.id.voice_button);
        // The voice button starts speech recognition for a result.
        Intent voice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Of the two candidates only the first fills the field.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("weather in paris", "whether")));
        shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, heard); // reaches the fragment as request 6
        assertEquals("weather in paris", fragment.searchField.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreensAndTheirResultsAreApplied() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings_button_actionbar);
        // Each menu item starts its screen for a result; the intents are kept so the results can
        // be answered later.
        Intent settings = nextStartedForResult(net.garvovel.QuickSearch.prefs.PreferencesActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_history_button_actionbar);
        Intent history = nextStartedForResult(RecentSearchHistoryActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_change_locale);
        Intent locale = nextStartedForResult(net.garvovel.QuickSearch.prefs.LocaleChooserActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_send_feedback);
        ShadowLooper.idleMainLooper();
        // Feedback opens as a dialog fragment tagged dialogSF rather than as a new screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialogSF") instanceof FeedbackDialogFragment);

        // (results come back in the order the screens were opened)
        // Settings: a new opacity fades in and is kept; engines switched off in there leave the list
        prefs.edit().putString("hiddenSearchEngineIDs", "0,2").commit();
        SearchEngineManager.loadOrder();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putExtra("backgroundImageOpacityLevel", 50).putExtra("switchSearchEnginesOnOrOff", true));
        // Four seconds let the opacity fade finish.
        later(4000);
        assertEquals(50, prefs.getInt("backgroundImageOpacityLevel", 85));
        // 50 percent of the 0 to 255 alpha range is about 127, and the delta of 1 allows for
        // rounding.
        assertEquals(127, activity.findViewById(R.id.search_activity_main_layout).getBackground().getAlpha(), 1);
        // The list shrinks to the reloaded order once the switch flag arrives.
        assertEquals(SearchEngineManager.engineOrder.size(), list().getAdapter().getItemCount());
        assertSelected(10); // Google was hidden: the first remaining engine is chosen

        // History: the picked entry's query and engine
        shadowOf(activity).receiveResult(history, Activity.RESULT_OK,
                new Intent().putExtra("searchQuery", "old query").putExtra("searchEngineID", 15));
        // Lets the posted update from the history result run.
        ShadowLooper.idleMainLooper();
        assertEquals("old query", fragment.searchField.getText().toString());
        assertSelected(15); // Google Play: no suggestion URL, so nothing is fetched from the network

        // Language: position 3 of the locale list is German, the activity restarts keeping the text
        shadowOf(activity).receiveResult(locale, 3, new Intent().putExtra("PREVIOUS_LOCALE_LIST_POSITION", 0));
        // The result code, not an extra, carries the chosen list position; the screen then
        // finishes and starts itself again.
        assertTrue(activity.isFinishing());
        Intent restart = nextStarted();
        assertEquals(QuickSearchActivity.class.getName(), restart.getComponent().getClassName());
        // The typed text is handed to the restarted screen as an extra.
        assertEquals("old query", restart.getStringExtra("lastTypedTextInSearchField"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeOverflowButtonOpensTheSameScreens() {
        start();
        // In landscape the overflow button opens the fragment's own popup menu.
        click(R.id.overflow_button);
        assertTrue(fragment.overflowMenu.isShowing());
        android.widget.ListView items = fragment.overflowMenu.getListView();
        // The popup lists four items, and index 1 is settings.
        assertEquals(4, items.getAdapter().getCount());
        items.performItemClick(null, 1, items.getAdapter().getItemId(1)); // settings
        // Choosing an item closes the popup.
        assertFalse(fragment.overflowMenu.isShowing());
        nextStartedForResult(net.garvovel.QuickSearch.prefs.PreferencesActivity.class);
    }

    private Intent nextStartedForResult(Class<?> screen) {
        // Pops the next intent started for a result and checks that it targets the given screen
        // class.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // The forward to the mini UI is MiniUiTest's
    @Test
    public void launchRoutesFillTheFieldPickTheWidgetsEngineAndBackLeavesReorderMode() {
        // Text selected in another app arrives as ACTION_PROCESS_TEXT and fills the field.
        start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "selected words"));
        assertEquals("selected words", fragment.searchField.getText().toString());
        // The first screen is destroyed before the next one is started.
        controller.pause().stop().destroy();

        // Widget 42 is mapped to engine 3 in the static widget state before the launch.
        net.garvovel.QuickSearch.widget.WidgetStateManager.widgetEngineIds.put(42, 3);
        // A launch from that widget with the voice flag selects the widget's engine and opens
        // speech recognition straight away.
        start(new Intent().putExtra("appWidgetId", 42).putExtra("voiceSearchButtonPressed", true));
        assertSelected(3);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        fragment.engineAdapter.setReorderMode(true);
        // The first back press only leaves reorder mode; the second one finishes the screen.
        activity.onBackPressed();
        assertFalse(fragment.engineAdapter.reorderMode);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateSnackbarEverySixthSearchUntilClicked() {
        // Six stored launches, a multiple of six, make the rating prompt due.
        prefs.edit().putInt("numberOfSearchLaunches", 6).commit();
        start();
        // The prompt appears after a delay, which 600 ms passes.
        later(600);
        View ad = activity.findViewById(R.id.appbrain_banner_ad);
        assertTrue(fragment.snackbar.isShown());
        // The banner stays hidden while the prompt is up, and afterwards it returns to whatever
        // adBannerVisibility gives.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        fragment.snackbar.getView().performClick(); // the prompt itself opens the store
        // Tapping the body of the prompt opens the app's store page.
        assertEquals("market://details?id=net.garvovel.QuickSearch", nextStarted().getDataString());
        // A tap on the prompt is counted as one click.
        assertEquals(1, prefs.getInt("numberOfTimesSnackbarClicked", 0));
        // A second lets the snackbar's dismissal finish.
        later(1000);
        assertFalse(fragment.snackbar.isShownOrQueued());
        assertEquals(fragment.adBannerVisibility(), ad.getVisibility());
        controller.pause().stop().destroy();

        // Twelve is also a multiple of six, yet with one click recorded the fragment creates no
        // prompt at all.
        prefs.edit().putInt("numberOfSearchLaunches", 12).commit();
        start();
        later(600);
        assertNull(fragment.snackbar);
    }

    @Test
    public void snackbarCloseAndNeverShowButtons() {
        // Eighteen launches make the prompt due without any earlier click.
        prefs.edit().putInt("numberOfSearchLaunches", 18).commit();
        start();
        later(600);
        fragment.snackbar.getView().findViewById(R.id.snackbar_action).performClick(); // "close"
        assertEquals(19, prefs.getInt("numberOfSearchLaunches", 0)); // off the every-6th beat
        // Closing is not counted as a click, so the prompt can still come back later.
        assertEquals(0, prefs.getInt("numberOfTimesSnackbarClicked", 0));
        controller.pause().stop().destroy();

        // Twenty-four is the next multiple of six.
        prefs.edit().putInt("numberOfSearchLaunches", 24).commit();
        start();
        later(600);
        fragment.snackbar.getView().findViewById(R.id.snackbar_action).performClick(); // "never show"
        later(1000);
        assertFalse(fragment.snackbar.isShownOrQueued());
        // Never show is counted as a click, which the earlier test shows stops later prompts.
        assertEquals(1, prefs.getInt("numberOfTimesSnackbarClicked", 0));
    }

    @Test
    public void clearTextKeyboardToggleAndBackgroundTap() {
        start();
        type("some text");
        // The clear button empties the field.
        click(R.id.clear_text_button);
        assertEquals("", fragment.searchField.getText().toString());
        // The shadow input method manager reports whether the soft keyboard is showing.
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) app.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        click(R.id.keyboard_button);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Tapping the background hides the keyboard again.
        click(R.id.search_activity_main_layout);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // Further branches of opening the results in the browser
    @Test
    public void preferredBrowserIsUsedAndDroppedOnceGone() {
        // With checkActivities on, starting an activity fails when nothing resolves the intent, so
        // the installed browser matters.
        shadowOf(app).checkActivities(true);
        installBrowser("org.some.browser");
        prefs.edit().putString("userPreferredBrowser", "org.some.browser").commit();
        start();
        type("news");
        click(R.id.search_button);
        // The stored package is set on the view intent.
        assertEquals("org.some.browser", nextStarted().getPackage());

        // The preferred browser is uninstalled
        prefs.edit().putString("userPreferredBrowser", "com.uninstalled.browser").putBoolean("finishAppWhenBrowserLaunched", true).commit();
        // The stored package now names an app that is not installed.
        click(R.id.search_button);
        Intent view = nextStarted();
        // Without the stored package the search falls back to an intent with no package.
        assertEquals(resultsUrl(0, "news"), view.getDataString());
        assertNull(view.getPackage());
        // The missing browser's preference is removed.
        assertFalse(prefs.contains("userPreferredBrowser"));
        // finishAppWhenBrowserLaunched finishes the screen after the browser starts.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutABrowserTheErrorDialogShows() {
        // Nothing is installed that can open web pages, so the view intent cannot resolve.
        shadowOf(app).checkActivities(true);
        start();
        type("news");
        click(R.id.search_button);
        // No activity is started.
        assertNull(nextStarted());
        // startsWith is used because the message may add more text after this string.
        assertTrue(message(shownDialog()).startsWith(app.getString(R.string.web_browser_not_working_properly)));
    }

    @Test
    public void weatherForAnUnknownPlaceAsksBeforeSearching() {
        // With engine 7 chosen, an unknown place brings a confirmation dialog instead of a search.
        prefs.edit().putInt("lastChosenSearchEngine", 7).commit();
        start();
        type("Atlantis");
        click(R.id.search_button);
        assertNull(nextStarted());
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.weather_error_unknown_location_message), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // search anyway
        ShadowLooper.idleMainLooper();
        // After confirmation the search runs with the place name unchanged.
        assertEquals(resultsUrl(7, "Atlantis"), nextStarted().getDataString());
    }

    @Test
    public void hiddenEnginesLeaveTheListAndTheSavedOrderStays() {
        // Writes a saved order in the stored form, a json-io list of Long ids followed by "en",
        // with id 18 placed after the first three.
        String savedOrder = com.cedarsoftware.util.io.JsonWriter.objectToJson(new ArrayList<>(Arrays.asList(10L, 2L, 0L, 18L))) + "en";
        prefs.edit().putString("reorderedSearchEngines", savedOrder).commit();
        // Reloads so the static order reflects the saved string before the screen starts.
        SearchEngineManager.loadOrder();
        start();
        list().getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long-press dialog's show and hide entry opens the engine checklist.
        ShadowDialog.getLatestDialog().findViewById(R.id.switch_items_on_or_off).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog hide = shownDialog();
        android.widget.ListView rows = find(hide.getWindow().getDecorView(), android.widget.ListView.class);
        rows.performItemClick(rows.getChildAt(1), 1, 1); // uncheck Yahoo (2)
        hide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only id 2 is hidden, stored with its trailing comma.
        assertEquals("2,", prefs.getString("hiddenSearchEngineIDs", ""));
        // The hidden id leaves the static order, and the others keep their saved sequence.
        assertEquals(Arrays.asList(10, 0, 18), SearchEngineManager.engineOrder);
        // The list adapter shrinks to the three remaining engines.
        assertEquals(3, list().getAdapter().getItemCount());

        controller.pause().stop().destroy();
        // The static list is cleared so the order comes from preferences alone.
        SearchEngineManager.engineOrder.clear();
        SearchEngineManager.loadOrder();
        // Reloading after the screen is gone gives the same order, so the saved sequence and the
        // hidden id both survive a new process.
        assertEquals(Arrays.asList(10, 0, 18), SearchEngineManager.engineOrder);
    }
}
