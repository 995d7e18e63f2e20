/*
 * Tests the main screen's suggestion drop-down against a local SuggestServer. @Before rewrites the
 * suggestUrl of engines 0 and 7 in the static SearchEngineManager table to server URLs and keeps
 * the originals; @After stops the server and writes them back. open stores the chosen engine and
 * the search-on-tap preference, then starts QuickSearchActivity. type and waitFor poll until the
 * adapter reaches an expected row count, idling the main looper and sleeping so that background
 * fetches can finish. tap reaches the AutoCompleteTextView's private mPopup by reflection to click
 * a row.
 */
package net.garvovel.QuickSearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;
import search.SearchEngineManager;
import suggestserver.SuggestServer;

/** Suggestions as the user types in the main screen, with the engines' suggestion URLs pointed at SuggestServer. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    private SuggestServer server;
    private final List<String[]> realUrls = new ArrayList<>();
    private Activity activity;
    private CustomAutoCompleteTextView field;

    @Before
    public void startServer() throws Exception {
        server = SuggestServer.start();
        // Engine 0 serves web suggestions and engine 7 serves weather locations in these tests.
        for (int id : new int[]{0, 7}) {
            SearchEngineManager.SearchEngine engine = SearchEngineManager.engines.get(id);
            realUrls.add(new String[]{String.valueOf(id), engine.suggestUrl});
            engine.suggestUrl = server.url(engine.suggestUrl);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        for (String[] u : realUrls) SearchEngineManager.engines.get(Integer.parseInt(u[0])).suggestUrl = u[1];
    }

    private void open(int engineId, boolean searchOnTap) {
        // commit() writes synchronously, so both values are stored before the activity reads them;
        // calling open again starts a new activity and replaces activity and field.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastChosenSearchEngine", engineId)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.launch_search_when_suggestion_clicked_pref), searchOnTap)
                .commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), QuickSearchActivity.class);
        activity = Robolectric.buildActivity(QuickSearchActivity.class, launch).setup().get();
        field = activity.findViewById(R.id.search_field);
    }

    /** Types text and waits until the drop-down lists `rows` suggestions. */
    private ListAdapter type(String text, int rows) {
        field.setText(text);
        // For rows == 0 no popup is expected, so only the count is checked.
        waitFor(() -> field.getAdapter().getCount() == rows && (rows == 0 || field.isPopupShowing()));
        return field.getAdapter();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        // The do-while checks at least once and gives up after 8 s; the final assert fails with
        // "timed out" if the condition still does not hold.
        do {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String text(ListAdapter adapter, int i) {
        return adapter.getItem(i).toString();
    }

    private static int icon(ListAdapter adapter, int i) {
        // getView with no convertView inflates a fresh row; the icon's drawable is compared by the
        // resource id it was created from.
        ImageView icon = adapter.getView(i, null, null).findViewById(R.id.suggestion_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void tap(int position) {
        // mPopup is AutoCompleteTextView's private drop-down; its list is clicked with a null view
        // and the position as the id.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        ListView list = popup.getListView();
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingShowsTheEnginesWebSuggestions() {
        open(0, false);
        ListAdapter shown = type("wea", 3);
        assertEquals("weather", text(shown, 0));
        assertEquals("weather radar", text(shown, 2));
        assertEquals(R.drawable.suggestion_icon_web_search_24dp, icon(shown, 0));
        // The request is expected to start with the firefox-client completion path and to end with
        // the typed query.
        assertTrue(server.lastRequest.startsWith("/complete/search?client=firefox") && server.lastRequest.endsWith("&q=wea"));

        // Google Play has no suggestion URL: nothing is fetched for it
        int before = server.requests;
        // Engine 15 with 3 s of idle leaves the request counter unchanged and the adapter empty.
        open(15, false);
        field.setText("we");
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(before, server.requests);
        assertEquals(0, field.getAdapter().getCount());
    }

    @Test
    public void pastSearchesComeFirstWithTheClockIcon() {
        String[] past = {"cat videos", "dog", "cafe near me"};
        for (int i = 0; i < past.length; i++) {
            ContentValues row = new ContentValues();
            row.put("search_query", past[i]);
            row.put("search_engine_id", 0);
            // The dates fall 1000, 999, 998, so cat videos is the newest entry and cafe near me
            // the oldest.
            row.put("date_unix_millis", 1000L - i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, row);
        }
        open(0, false);
        ListAdapter shown = type("ca", 6); // 2 past + café, cat, cat food, cats and dogs (cafe near me once)
        // History rows that match the text come before the web rows; dog does not match ca and is
        // left out.
        assertEquals("cat videos", text(shown, 0));
        assertEquals("cafe near me", text(shown, 1));
        assertEquals("café", text(shown, 2));
        assertEquals(R.drawable.suggestion_icon_history_clock_24dp, icon(shown, 1));
        assertEquals(R.drawable.suggestion_icon_web_search_24dp, icon(shown, 2));
    }

    @Test
    public void tappingInsertingAndTogglingSuggestions() {
        open(0, false);
        type("cat", 3);
        // With search-on-tap off, tapping row 1 only fills the field and starts no activity.
        tap(1);
        assertEquals("cat food", field.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // ▼/▲ hides and shows the list
        type("wea", 3);
        Button toggle = activity.findViewById(R.id.show_suggestions_button);
        // Idles 1 s before the toggle's text is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("\u25B2", toggle.getText().toString());
        toggle.performClick();
        assertFalse(field.isPopupShowing());
        assertEquals("\u25BC", toggle.getText().toString());
        toggle.performClick();
        assertTrue(field.isPopupShowing());

        // with "search when tapped" on, a tap searches and the arrow only inserts
        open(0, true);
        ListAdapter shown = type("wea", 3);
        tap(0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("&q=weather"));
        // The row's insert button fills the field and starts no search, even with search-on-tap
        // on.
        shown.getView(2, null, null).findViewById(R.id.insert_suggestion_button).performClick();
        assertEquals("weather radar", field.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsToastAndSearchStillWorks() {
        // The server is stopped before open, so every fetch fails and a toast appears, but the
        // search button still builds a Google URL with the query.
        server.stop();
        open(0, false);
        field.setText("paris");
        waitFor(() -> "Limited internet connection".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.search_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://www.google.com/m/search?"));
        assertTrue(browser.getDataString().endsWith("&q=paris"));
    }

    @Test
    public void weatherLocationsPickThePlaceOrWarn() {
        open(7, false);
        // Engine 7 lists places; after london eye is tapped, the search URL is the location
        // results prefix followed by that place's id from the server.
        ListAdapter shown = type("lond", 3);
        assertEquals("london eye", text(shown, 1));
        tap(1);
        activity.findViewById(R.id.search_button).performClick();
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        assertEquals(activity.getString(R.string.weather_results_url_for_location_id) + "place-london-eye", url);

        // a list fetched for other text picks no place
        type("lond", 3);
        // The field is changed after the list was fetched for lond, so no place matches: no
        // activity starts and a dialog appears, which is then dismissed.
        field.setText("cat food");
        activity.findViewById(R.id.search_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        // zzz gets an empty list from the server; once that request is counted and idled, the
        // search shows the unknown-location warning.
        int asked = server.requests;
        field.setText("zzz");
        waitFor(() -> server.requests > asked && field.getAdapter().getCount() == 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity.findViewById(R.id.search_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.app.Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.weather_error_unknown_location_message),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }
}
