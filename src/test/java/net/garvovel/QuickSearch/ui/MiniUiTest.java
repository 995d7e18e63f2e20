/*
 * Drives the mini search UI through Robolectric the way the launcher reaches it: @Before sets the
 * enableMiniUI preference, and each test starts QuickSearchActivity, checks that it finishes and
 * forwards to QuickSearchMiniActivity, then builds that forwarded activity and idles the main
 * looper. Tests then click views, feed activity results back with shadowOf(...).receiveResult, and
 * read shared preferences, the search history provider and the started intents to check the
 * outcome. The mini and controller fields hold the current test's activity so that @After can
 * press back on it. The static engine table in SearchEngineManager is read throughout, and the
 * suggestion test points one engine at a local SuggestServer, restoring it in finally.
 */
package net.garvovel.QuickSearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearch.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearch.prefs.PreferencesActivity;
import search.SearchEngineHints;
import search.SearchEngineManager;
import suggestserver.SuggestServer;

/** The mini UI, reached as the launcher reaches it: QuickSearchActivity with enableMiniUI on forwards to it. */
@RunWith(RobolectricTestRunner.class)
public class MiniUiTest {
    /**
     * Robolectric's application instance, used for preferences, the package manager and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private QuickSearchMiniActivity mini;
    private ActivityController<QuickSearchMiniActivity> controller;

    @Before
    public void enableMiniUi() {
        // Set before every test, because the flag is static and a previous test may have changed
        // it; commit() writes synchronously, so the preference is stored before the launcher
        // activity reads it.
        QuickSearchActivity.freshlyStarted = true; // a fresh process
        prefs().edit().putBoolean("enableMiniUI", true).commit();
    }

    /**
     * mini is null if a test failed before open, hence the null check.
     */
    @After
    public void leave() {
        // Back resets the mini UI's static start and rotation flags, as in the app.
        if (mini != null && !mini.isFinishing()) mini.onBackPressed();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Advances Robolectric's paused main looper by ms, running every posted task that falls due in
     * that window.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the launcher activity with the given intent and follows its forward to the mini UI. */
    private QuickSearchMiniActivity open(Intent launch) {
        // setup() runs the launcher activity through create, start and resume; it must have
        // finished itself after forwarding, or the assert fails.
        Activity start = Robolectric.buildActivity(QuickSearchActivity.class,
                launch.setClass(app, QuickSearchActivity.class)).setup().get();
        assertTrue(start.isFinishing());
        // Pops the intent the launcher queued; it is passed unchanged to the mini activity, so
        // extras such as the selected text or the voice flag reach it.
        Intent forward = shadowOf(start).getNextStartedActivity();
        assertEquals(QuickSearchMiniActivity.class.getName(), forward.getComponent().getClassName());
        controller = Robolectric.buildActivity(QuickSearchMiniActivity.class, forward).setup();
        mini = controller.get();
        // Runs any work the mini UI posts with a delay of up to 2.5 s before the test starts
        // clicking.
        idle(2500);
        return mini;
    }

    private QuickSearchMiniActivity open() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Pops the next intent started with startActivityForResult, together with its request code.
     */
    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(mini).getNextStartedActivityForResult();
    }

    @Test
    public void selectedTextSearchUsesPreferredBrowserFallsBackAndIsRecorded() {
        // A fake browser that handles http and https VIEW intents, so a search intent can resolve
        // while the preferred browser package is not installed.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        prefs().edit().putString("userPreferredBrowser", "com.uninstalled.browser").commit();
        // ACTION_PROCESS_TEXT with EXTRA_PROCESS_TEXT is the system's text-selection action; the
        // forward passes the text on.
        open(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "cats"));
        // From here, startActivity fails for any intent that no installed activity resolves, so
        // the search intent must resolve to the fake browser.
        shadowOf(app).checkActivities(true);

        assertEquals("cats", mini.searchField.getText().toString()); // the selected text came along
        mini.findViewById(R.id.search_button).performClick();

        Intent search = shadowOf(mini).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertNull(search.getPackage()); // the gone browser was dropped, any browser opens it
        assertTrue(search.getDataString(), search.getDataString().endsWith("q=cats"));
        // The stale browser preference is removed and the launch counter goes from 0 to 1.
        assertFalse(prefs().contains("userPreferredBrowser"));
        assertEquals(1, prefs().getInt("numberOfSearchLaunches", 0));
        // The search is stored in the history provider with its query in the search_query column.
        try (Cursor row = app.getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI,
                null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("cats", row.getString(row.getColumnIndexOrThrow("search_query")));
        }
    }

    @Test
    public void enginePopupSelectionChangesHintAndIconAndLongPressOpensCustomising() {
        open();
        ImageButton engineButton = mini.findViewById(R.id.searchEngineFaviconSelectorButton);
        engineButton.performClick();
        idle(100);
        assertTrue(mini.bubblePopup.isShowing());

        ListView list = mini.bubbleListView;
        // Row 1 of the engine popup; the assert below makes sure it is not the current selection,
        // so the click really changes the engine.
        View row = list.getChildAt(1);
        int position = list.getPositionForView(row);
        // engineOrder maps a list position to an engine id.
        int engineId = SearchEngineManager.engineOrder.get(position);
        assertTrue(position != mini.searchEngineListAdapter.selectedPosition);
        list.performItemClick(row, position, position);
        idle(300);

        assertEquals(SearchEngineHints.getSearchLabel(mini, engineId), mini.searchField.getHint().toString());
        assertEquals(SearchEngineManager.engines.get(engineId).faviconRes,
                shadowOf(engineButton.getDrawable()).getCreatedFromResId());
        assertFalse(mini.bubblePopup.isShowing());
        // The saved engine is checked only after a pause and resume cycle.
        controller.pause().resume();
        assertEquals(engineId, prefs().getInt("lastChosenSearchEngine", -1));

        // A long press on the engine button opens the dialog tagged dialogSH.
        engineButton.performLongClick();
        idle(100);
        assertNotNull(mini.getSupportFragmentManager().findFragmentByTag("dialogSH"));
    }

    @Test
    public void voiceSearchFromWidgetFillsFieldAndSearches() {
        open(new Intent().putExtra("voiceSearchButtonPressed", true));
        ShadowActivity.IntentForResult speech = nextForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // 6 is the request code the mini UI uses for speech recognition.
        assertEquals(6, speech.requestCode);

        // Two results are returned and only the first, dogs, is put in the field.
        shadowOf(mini).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("dogs", "docks"))));
        assertEquals("dogs", mini.searchField.getText().toString());
        mini.findViewById(R.id.search_button).performClick();
        assertTrue(shadowOf(mini).getNextStartedActivity().getDataString().endsWith("q=dogs"));

        // the voice button asks again
        mini.findViewById(R.id.voice_button).performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, nextForResult().intent.getAction());
    }

    @Test
    public void overflowMenuItemsOpenTheirScreensAndResultsApply() {
        open();
        // Index i of screens is overflow item i; the expected request codes 2, 1 and 3 follow the
        // same order.
        Class<?>[] screens = {LocaleChooserActivity.class, PreferencesActivity.class, RecentSearchHistoryActivity.class};
        for (int item = 0; item < screens.length; item++) {
            mini.findViewById(R.id.overflow_button).performClick();
            assertTrue(mini.overflowMenuPopup.isShowing());
            mini.overflowMenuPopup.performItemClick(item);
            ShadowActivity.IntentForResult opened = nextForResult();
            assertEquals(screens[item].getName(), opened.intent.getComponent().getClassName());
            assertEquals(new int[]{2, 1, 3}[item], opened.requestCode);
            assertFalse(mini.overflowMenuPopup.isShowing());
        }
        mini.findViewById(R.id.overflow_button).performClick();
        // Item 3 starts no activity and shows the dialog tagged dialogSF instead.
        mini.overflowMenuPopup.performItemClick(3);
        idle(100);
        assertNotNull(mini.getSupportFragmentManager().findFragmentByTag("dialogSF"));

        // the menu key's menu goes through the same handler
        shadowOf(mini).clickMenuItem(R.id.menu_change_locale);
        assertEquals(LocaleChooserActivity.class.getName(), nextForResult().intent.getComponent().getClassName());

        // history: the picked search and its engine come back
        int engineId = SearchEngineManager.engineOrder.get(2);
        // The result carries a query and the engine id at list position 2, so afterwards the field
        // holds the query and the selected position is 2.
        shadowOf(mini).receiveResult(new Intent(mini, RecentSearchHistoryActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("searchQuery", "old search").putExtra("searchEngineID", engineId));
        idle(300);
        assertEquals("old search", mini.searchField.getText().toString());
        assertEquals(2, mini.searchEngineListAdapter.selectedPosition);

        // settings: the overflow button follows enableOverflowMenu
        prefs().edit().putBoolean("enableOverflowMenu", false).commit();
        // The settings result carries no data; the overflow button's visibility is read again from
        // enableOverflowMenu, which was just set to false.
        shadowOf(mini).receiveResult(new Intent(mini, PreferencesActivity.class), Activity.RESULT_OK, null);
        assertEquals(View.GONE, mini.findViewById(R.id.overflow_button).getVisibility());

        // language: a new locale restarts the mini UI with the typed text
        shadowOf(mini).receiveResult(new Intent(mini, LocaleChooserActivity.class), 3,
                new Intent().putExtra("PREVIOUS_LOCALE_LIST_POSITION", 0));
        assertTrue(mini.isFinishing());
        Intent restart = shadowOf(mini).getNextStartedActivity();
        assertEquals("old search", restart.getStringExtra("lastTypedTextInSearchField"));
    }

    /**
     * The 80 dp high screen leaves little room below the overflow button, so the fallback ListView
     * popup is shown in place of the overflow menu.
     */
    @Test
    @Config(qualifiers = "w360dp-h80dp")
    public void fallbackOverflowPopupWhenLittleRoomBelow() {
        open();
        mini.findViewById(R.id.overflow_button).performClick();
        assertTrue(mini.fallbackMenuPopup.isShowing());
        assertFalse(mini.overflowMenuPopup.isShowing());

        ListView items = (ListView) mini.fallbackMenuPopup.getContentView();
        idle(100);
        // Position 2 of the fallback list is the history entry, as in the overflow menu.
        items.performItemClick(items.getChildAt(2), 2, items.getAdapter().getItemId(2));
        assertEquals(RecentSearchHistoryActivity.class.getName(), nextForResult().intent.getComponent().getClassName());
        assertFalse(mini.fallbackMenuPopup.isShowing());
    }

    @Test
    public void backgroundKeyboardAndClearButtons() {
        open();
        InputMethodManager imm = (InputMethodManager) mini.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mini.findViewById(R.id.keyboard_button).performClick();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        mini.searchField.setText("some text");
        mini.findViewById(R.id.clear_text_button).performClick();
        assertEquals("", mini.searchField.getText().toString());

        // keyboard up (as the layout listener measures it): the keyboard button and the see-through area hide it
        mini.keyboardVisible = true;
        // With keyboardVisible forced true, the keyboard button hides the keyboard instead of
        // showing it.
        mini.findViewById(R.id.keyboard_button).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        mini.findViewById(R.id.transparent_area).performClick();
        // While the keyboard is up, a tap on the see-through area only hides it and the activity
        // stays open.
        assertFalse(mini.isFinishing());

        // keyboard down: the see-through area closes the mini UI
        mini.keyboardVisible = false;
        mini.findViewById(R.id.transparent_area).performClick();
        assertTrue(mini.isFinishing());
    }

    @Test
    public void suggestionsFollowTheFieldAndTheToggleButton() throws Exception {
        SuggestServer server = SuggestServer.start();
        // engines is static and shared by every test, so the real URL is saved and written back in
        // finally.
        SearchEngineManager.SearchEngine google = SearchEngineManager.engines.get(0);
        String realUrl = google.suggestUrl;
        google.suggestUrl = server.url(realUrl);
        try {
            open();
            mini.searchField.setText("wea");
            // Polls for up to 8 s of wall-clock time because the fetch runs off the main thread;
            // idle runs the main-thread callbacks and the sleep gives the fetch time to finish.
            long end = System.currentTimeMillis() + 8000;
            while (!(mini.searchField.getAdapter().getCount() == 3 && mini.searchField.isPopupShowing())
                    && System.currentTimeMillis() < end) {
                idle(200);
                Thread.sleep(20);
            }
            assertEquals("weather", mini.searchField.getAdapter().getItem(0).toString());
            // Idles 700 ms more before the toggle's text is read.
            idle(700);
            Button toggle = mini.findViewById(R.id.show_suggestions_button);
            // The button shows ▲ while the list is open and ▼ once it is hidden; each click flips
            // both.
            assertEquals("\u25b2", toggle.getText().toString());
            toggle.performClick();
            assertFalse(mini.searchField.isPopupShowing());
            assertEquals("\u25bc", toggle.getText().toString());
            toggle.performClick();
            assertTrue(mini.searchField.isPopupShowing());

            // emptying the field empties the list
            mini.searchField.setText("");
            // Setting empty text clears the adapter right away, with no idle needed.
            assertEquals(0, mini.searchField.getAdapter().getCount());
        } finally {
            google.suggestUrl = realUrl;
            server.stop();
        }
    }

    @Test
    public void rateSnackbarOpensStoreOrCloses() {
        // Starting at 6 launches makes the rating snackbar appear on open; its action button
        // closes it, the count becomes 7 and the tap count stays 0.
        prefs().edit().putInt("numberOfSearchLaunches", 6).commit();
        open();
        assertTrue(mini.ratingSnackbar.isShownOrQueued());
        View bar = mini.ratingSnackbar.getView();
        bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(7, prefs().getInt("numberOfSearchLaunches", 0)); // closed: asked again later
        assertEquals(0, prefs().getInt("numberOfTimesSnackbarClicked", 0));

        // A tap on the bar itself counts a click and opens the app's store page.
        bar.performClick();
        assertEquals(1, prefs().getInt("numberOfTimesSnackbarClicked", 0)); // tapped: never asked again
        assertEquals("market://details?id=net.garvovel.QuickSearch",
                shadowOf(mini).getNextStartedActivity().getDataString());
        // One second later the snackbar is neither shown nor queued.
        idle(1000);
        assertFalse(mini.ratingSnackbar.isShownOrQueued());
    }

    @Test
    public void tiltSwitchesToLandscapeActivitiesCarryingTextAndEngine() {
        // Auto-rotate is turned on in system settings before opening, so the orientation listener
        // acts on tilts.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        open();
        mini.searchField.setText("tilted");
        mini.searchEngineListAdapter.selectItem(3, false);

        // A 90 degree reading starts the reversed-landscape activity for result with request code
        // 4, carrying the typed text and the engine position.
        mini.orientationListener.onOrientationChanged(90);
        idle(500);
        ShadowActivity.IntentForResult toLandscape = nextForResult();
        assertEquals(4, toLandscape.requestCode);
        assertEquals(QuickSearchMiniReversedLandscape.class.getName(), toLandscape.intent.getComponent().getClassName());
        assertEquals("tilted", toLandscape.intent.getStringExtra("lastTypedTextInSearchField"));
        assertEquals(3, toLandscape.intent.getIntExtra("searchEnginePositionB4Rotate", -1));

        // Builds the landscape activity from the intent that was started, then idles 1.5 s so it
        // can restore the text and engine.
        QuickSearchMiniActivity landscape = Robolectric.buildActivity(QuickSearchMiniReversedLandscape.class,
                toLandscape.intent).setup().get();
        idle(1500);
        assertEquals("tilted", landscape.searchField.getText().toString());
        assertEquals(3, landscape.searchEngineListAdapter.selectedPosition);

        // upright again: the landscape screen hands text and engine back to the portrait one
        landscape.searchField.setText("tilted back");
        landscape.searchEngineListAdapter.selectItem(5, false);
        // A 0 degree reading finishes the landscape activity; the test passes its result code and
        // intent to mini by hand, which sets mini's field and engine position.
        landscape.orientationListener.onOrientationChanged(0);
        assertTrue(landscape.isFinishing());
        shadowOf(mini).receiveResult(toLandscape.intent, shadowOf(landscape).getResultCode(),
                shadowOf(landscape).getResultIntent());
        idle(300);
        assertEquals("tilted back", mini.searchField.getText().toString());
        assertEquals(5, mini.searchEngineListAdapter.selectedPosition);

        // the other way round opens the normal landscape activity
        for (int i = 0; i < 5; i++) mini.orientationListener.onOrientationChanged(270);
        idle(500);
        assertEquals(QuickSearchMiniNormalLandscape.class.getName(), nextForResult().intent.getComponent().getClassName());
    }
}
