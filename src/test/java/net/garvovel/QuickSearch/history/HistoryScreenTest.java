/*
 * Drives the search history screen from start to finish and provides static helpers that
 * HistoryImportExportTest also uses. addRow writes rows through the content provider. openHistory
 * starts the screen and waits with waitFor until the list's cursor has loaded. rowViews lays out
 * the RecyclerView so that queries can read the rows in on-screen order. The tests cover recording
 * searches from the main screen, day headers, selecting and deleting, swipe with undo, the filter
 * bar, and handing a past search back to the main screen.
 */
package net.garvovel.QuickSearch.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.searchui.QuickSearchFragment;
import app.searchui.RecentSearchHistoryFragment;
import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;
import net.garvovel.QuickSearch.ui.RecentSearchHistoryActivity;

/** The history screen: recording, listing, selecting, deleting, undo, filter and search again. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Rounds 1,700,000,000,000 ms down to a whole number of days and adds half a day. That gives
     * 19675 × 86,400,000 + 43,200,000 = 1,699,963,200,000, which is midday UTC. Rows a minute or
     * an hour away from it stay on the same UTC date, while NOON - DAY falls on the day before.
     */
    static final long NOON = 1_700_000_000_000L / DAY * DAY + DAY / 2;

    /**
     * Fills every history column, using a fixed locale and no custom locale, so rows match what
     * the screen expects to read.
     */
    static void addRow(String query, String engine, int engineId, long millis) {
        ContentValues v = new ContentValues();
        v.put("search_query", query);
        v.put("search_engine", engine);
        v.put("search_engine_id", engineId);
        v.put("date_unix_millis", millis);
        v.put("locale", "en_US");
        v.put("custom_locale_used", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, v);
    }

    /**
     * Uses a null projection and counts all rows in the table.
     */
    static int rowCount() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SearchHistoryContentProvider.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Polls the condition for up to five seconds of real time. Between checks it advances the main
     * looper by 100 ms, and it throws AssertionError once time runs out. After the condition holds
     * it idles 600 ms more, so that work posted after the change runs before the test makes its
     * assertions.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * Finds the list fragment by its tag "HISTORY_FRAGMENT".
     */
    static RecentSearchHistoryFragment fragment(Activity history) {
        return (RecentSearchHistoryFragment) ((FragmentActivity) history).getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");
    }

    /**
     * The intent may be null. The method returns only once the adapter has a cursor, which means
     * the history rows have loaded.
     */
    static Activity openHistory(Intent intent) {
        Activity history = Robolectric.buildActivity(RecentSearchHistoryActivity.class, intent).setup().get();
        waitFor(() -> fragment(history).cursorAdapter.getCursor() != null);
        return history;
    }

    /** The laid-out rows of the list. */
    static List<View> rowViews(Activity history) {
        RecyclerView list = history.findViewById(R.id.recycler_view_history_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads each laid-out row's query text in on-screen order, top to bottom.
     */
    static List<String> queries(Activity history) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(history)) out.add(text(row, R.id.search_query_text));
        return out;
    }

    /**
     * Runs the toolbar menu item as if it had been tapped, then idles 600 ms so that dialogs and
     * view changes can settle.
     */
    static void menu(Activity history, int itemId) {
        ((Toolbar) history.findViewById(R.id.toolbar_behind)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void searchesFromMainScreenAreRecordedAndListed() {
        Activity main = Robolectric.buildActivity(QuickSearchActivity.class).setup().get();
        EditText field = main.findViewById(R.id.search_field);
        long before = System.currentTimeMillis();
        for (String query : new String[]{"first query", "second query"}) {
            field.setText(query);
            main.findViewById(R.id.search_button).performClick();
        }
        try (Cursor c = main.getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI,
                RecentSearchHistoryFragment.historyColumns, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("first query", c.getString(1));
            assertEquals("Google", c.getString(2));
            // The time is only checked to be no earlier than the moment before the clicks.
            assertTrue(c.getLong(4) >= before);
            assertEquals(Locale.getDefault().toString(), c.getString(5));
            assertEquals(0, c.getInt(6));
        }
        assertEquals(Arrays.asList("second query", "first query"), queries(openHistory(null)));
    }

    @Test
    public void listsNewestFirstUnderDayHeadersAndDeletesSelectedAfterConfirmation() {
        // One row is from the day before, and two are on the same day an hour apart. Sorted newest
        // first, "noon" opens a day and shows a header, "morning" shares that day so its header is
        // gone, and "yesterday" starts a new day.
        addRow("yesterday", "Bing", 2, NOON - DAY);
        addRow("morning", "Google", 0, NOON - 3600_000);
        addRow("noon", "Wikipedia", 3, NOON);
        Activity history = openHistory(null);
        List<View> rows = rowViews(history);
        assertEquals(Arrays.asList("noon", "morning", "yesterday"), queries(history));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.section_header_day).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.section_header_day).getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.section_header_day).getVisibility());
        assertFalse(text(rows.get(0), R.id.section_header_day).equals(text(rows.get(2), R.id.section_header_day)));

        View delete = history.findViewById(R.id.delete_selected_items_button);
        Toolbar bar = history.findViewById(R.id.toolbar_behind);
        // The menu item toggles. The first call selects all three rows and renames the item
        // "Select none". The second call clears the selection, which disables the delete button.
        menu(history, R.id.menu_select_all_history);
        assertEquals(3, fragment(history).selectedItemIds.size());
        assertEquals("Select none", bar.getMenu().findItem(R.id.menu_select_all_history).getTitle().toString());
        menu(history, R.id.menu_select_all_history);
        assertFalse(delete.isEnabled());
        assertEquals("Select all", bar.getMenu().findItem(R.id.menu_select_all_history).getTitle().toString());

        // Checks only the middle row, "morning".
        rowViews(history).get(1).findViewById(R.id.checkbox).performClick();
        delete.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog counts the selected rows. Until it is confirmed the table still holds all
        // three rows.
        assertEquals("Delete 1 history item?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(3, rowCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment(history).adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("noon", "yesterday"), queries(history));
    }

    @Test
    public void swipeDeletesRowAndUndoPutsItBack() {
        addRow("keep me", "Google", 0, NOON - 60_000);
        addRow("swipe me", "Google", 0, NOON);
        Activity history = openHistory(null);
        RecentSearchHistoryFragment fragment = fragment(history);
        RecyclerView list = history.findViewById(R.id.recycler_view_history_list);
        rowViews(history);
        // The swipe callback is an inner class, so it is built on this fragment.
        RecentSearchHistoryFragment.SwipeToDeleteCallback swipe = fragment.new SwipeToDeleteCallback();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // A swipe over 90 % of the list width should leave the row at alpha 0.1.
        swipe.onChildDraw(new Canvas(), list, row, 0.9f * list.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        assertEquals(0.1f, row.itemView.getAlpha(), 0.01f);
        swipe.clearView(list, row); // as ItemTouchHelper lets go of the swiped row, before it is reused
        // clearView must restore full opacity, or a recycled holder would show up faded.
        assertEquals(1f, row.itemView.getAlpha(), 0f);
        swipe.onSwiped(row, ItemTouchHelper.START);
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        assertEquals(Arrays.asList("keep me"), queries(history));

        // The snackbar's undo action restores the deleted row, and it goes back to its
        // newest-first place.
        history.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> fragment.adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("swipe me", "keep me"), queries(history));
    }

    @Test
    public void filterBarNarrowsListWithChosenAnimation() {
        addRow("pizza near me", "Google", 0, NOON - 60_000);
        addRow("weather", "Google", 0, NOON);
        addRow("best pizza", "Bing", 2, NOON + 60_000);
        Activity history = openHistory(null);
        menu(history, R.id.choose_search_bar_animation);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing option 1 in the animation dialog stores "fade_in" under the
        // "searchBarAnimation" preference.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertEquals("fade_in", PreferenceManager.getDefaultSharedPreferences(history).getString("searchBarAnimation", null));

        // The search item brings up the front toolbar. Typing "pizza" into its field narrows the
        // list to the two matching rows, newest first.
        menu(history, R.id.search);
        Toolbar front = history.findViewById(R.id.toolbar_at_front);
        assertEquals(View.VISIBLE, front.getVisibility());
        ((EditText) front.findViewById(R.id.search_src_text)).setText("pizza");
        waitFor(() -> fragment(history).adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("best pizza", "pizza near me"), queries(history));
    }

    @Test
    public void searchAgainReturnsQueryAndEngineToMainScreen() {
        addRow("old search", "Wikipedia", 3, NOON);
        QuickSearchActivity main = Robolectric.buildActivity(QuickSearchActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_view_history);
        // The request is kept so that the history screen's result can later be handed back to the
        // main screen against it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity history = openHistory(request);
        ((View) rowViews(history).get(0).findViewById(R.id.search_query_text).getParent()).performClick();
        history.findViewById(R.id.search_again_button).performClick();
        assertTrue(history.isFinishing());
        Intent result = shadowOf(history).getResultIntent();
        assertEquals("old search", result.getStringExtra("searchQuery"));
        assertEquals(3, result.getIntExtra("searchEngineID", -1));

        // Feeding the result back should fill the main search field and switch to engine id 3.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        QuickSearchFragment qs = (QuickSearchFragment) main.getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");
        assertEquals("old search", qs.searchField.getText().toString());
        assertEquals(3, qs.engineModel.currentEngine.id);
    }
}
