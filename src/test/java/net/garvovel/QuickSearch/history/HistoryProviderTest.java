/*
 * Exercises the search history content provider through the application's content resolver, so the
 * provider has to be found through its manifest registration. insert stores a row holding only a
 * query and returns the new row's URI. count queries the whole table and counts the rows. The
 * tests check the form of the URIs, the order of the ids, and deleting either one row or the whole
 * table.
 */
package net.garvovel.QuickSearch.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

/** The provider as registered in the manifest, used through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
    /**
     * Taken from the Robolectric application, so every call goes through the authority the
     * provider is registered under.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String query) {
        ContentValues v = new ContentValues();
        v.put("search_query", query);
        return resolver.insert(SearchHistoryContentProvider.CONTENT_URI, v);
    }

    /**
     * Projects a single column, which is enough to count the rows. The try block closes the
     * cursor.
     */
    private int count() {
        try (Cursor c = resolver.query(SearchHistoryContentProvider.CONTENT_URI, new String[]{"search_query"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void registeredProviderInsertsAndQueriesWholeTable() {
        // Resolving by authority shows that the manifest maps this authority to
        // SearchHistoryContentProvider.
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveContentProvider("net.garvovel.QuickSearch.database", 0);
        assertNotNull(info);
        assertEquals(SearchHistoryContentProvider.class.getName(), info.name);
        Uri first = insert("one");
        Uri second = insert("two");
        // The returned URI is the table URI followed by the new row id.
        assertEquals("content://net.garvovel.QuickSearch.database/search_history/" + ContentUris.parseId(first), first.toString());
        // Two inserts in a row get consecutive ids.
        assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(second));
        // With "_id DESC" as the sort order, the later insert "two" comes first.
        try (Cursor c = resolver.query(SearchHistoryContentProvider.CONTENT_URI, new String[]{"search_query"}, null, null, "_id DESC")) {
            c.moveToFirst();
            assertEquals("two", c.getString(0));
        }
        assertEquals(2, count());
    }

    @Test
    public void deletesOneRowByIdOrWholeTable() {
        Uri first = insert("one");
        insert("two");
        insert("three");
        // Deleting by row URI removes one row and returns 1. Deleting the same URI again finds
        // nothing and returns 0 without failing.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, resolver.delete(first, null, null));
        assertEquals(2, count());
        // Deleting on the table URI removes every remaining row and returns how many were removed,
        // here 2.
        assertEquals(2, resolver.delete(SearchHistoryContentProvider.CONTENT_URI, null, null));
        assertEquals(0, count());
    }
}
