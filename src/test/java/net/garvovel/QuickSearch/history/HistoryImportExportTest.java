/*
 * Checks that the history database can be exported from the settings screen and imported back
 * through the document pickers, and that bad files are turned down. Each test opens the settings
 * with openSettings, which stores the activity in settings, then clicks a preference and calls
 * pick to answer the picker that click started. The rows come from the helpers in
 * HistoryScreenTest. Results are read back on the history screen, and the test also checks that no
 * backup file is left in the database folder.
 */
package net.garvovel.QuickSearch.history;

import static net.garvovel.QuickSearch.history.HistoryScreenTest.NOON;
import static net.garvovel.QuickSearch.history.HistoryScreenTest.addRow;
import static net.garvovel.QuickSearch.history.HistoryScreenTest.openHistory;
import static net.garvovel.QuickSearch.history.HistoryScreenTest.queries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearch.prefs.PreferencesActivity;

/** Export and import of the history database from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryImportExportTest {
    /**
     * Set by openSettings. pick reads the started activity from it and delivers the result to it,
     * so openSettings must run before any pick call.
     */
    private PreferencesActivity settings;

    /**
     * Builds the settings activity through its whole setup, keeps it in settings, and looks up its
     * preferences fragment by the tag "PREFS_FRAGMENT".
     */
    private PreferencesActivity.PreferencesFragment openSettings() {
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        return (PreferencesActivity.PreferencesFragment) settings.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT");
    }

    /** Answers the document picker the last click opened with the given file. */
    private Intent pick(String action, Uri file) {
        // Takes the next activity started for a result, so each preference click has to be
        // followed by exactly one pick call.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        // When the request is a chooser that wraps the picker in EXTRA_INTENT, the action is
        // checked on the inner intent. The result is still delivered to the outer request, because
        // that is what the activity is waiting on.
        Intent picker = request.hasExtra(Intent.EXTRA_INTENT) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
        assertEquals(action, picker.getAction());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        return request;
    }

    @Test
    public void exportedFileImportsBackIntoHistoryScreen() throws Exception {
        // The two rows are a minute apart, so the history screen will list "exported two" before
        // "exported one".
        addRow("exported one", "Google", 0, NOON - 60_000);
        addRow("exported two", "Bing", 2, NOON);
        PreferencesActivity.PreferencesFragment prefs = openSettings();
        File exported = new File(settings.getCacheDir(), "history-export.db");
        prefs.exportPref.performClick();
        pick(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(exported));
        assertTrue(exported.length() > 0);
        assertEquals(settings.getString(net.garvovel.QuickSearch.R.string.file_exported_successfully), ShadowToast.getTextOfLatestToast());

        // Emptying the table and adding a row that was never exported means the import must
        // replace the whole table, not merge into it. Only the two exported queries may remain
        // afterwards.
        settings.getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
        addRow("not exported", "Google", 0, NOON + 60_000);
        // a documents provider hands the file over in parts and tells no size beforehand
        Uri document = Uri.parse("content://documents/history-export.db");
        // Because available() reports 0 and each read hands back at most 4096 bytes, the import
        // cannot trust the reported size or a single read. It has to keep reading until the end of
        // the stream.
        shadowOf(settings.getContentResolver()).registerInputStream(document, new FilterInputStream(new FileInputStream(exported)) {
            @Override public int available() { return 0; }
            @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 4096)); }
        });
        prefs.importPref.performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, document);
        // A successful import must leave no backup file behind.
        assertFalse(settings.getDatabasePath("search_history.db.backup").exists());
        assertEquals(Arrays.asList("exported two", "exported one"), queries(openHistory(null)));
    }

    @Test
    public void rejectedFilesLeaveHistoryAsItWas() throws Exception {
        addRow("kept", "Google", 0, NOON);
        PreferencesActivity.PreferencesFragment prefs = openSettings();
        // These three files cover a small file (100 bytes), a large one (90,000 bytes) and a
        // 20,000-byte file of 'x' bytes. The test shows only that each of them is rejected.
        File tooSmall = new File(settings.getCacheDir(), "small.db");
        Files.write(tooSmall.toPath(), new byte[100]);
        File tooBig = new File(settings.getCacheDir(), "big.db");
        Files.write(tooBig.toPath(), new byte[90_000]);
        byte[] junk = new byte[20_000];
        Arrays.fill(junk, (byte) 'x');
        File notADatabase = new File(settings.getCacheDir(), "junk.db");
        Files.write(notADatabase.toPath(), junk);
        String error = settings.getString(net.garvovel.QuickSearch.R.string.error_importing_corrupt_file);
        for (File file : new File[]{tooSmall, tooBig, notADatabase}) {
            prefs.importPref.performClick();
            pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file));
            // startsWith is used because more text may follow the corrupt-file message in the
            // toast.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error));
            // After each rejection the backup file must be gone and the single "kept" row must
            // still be the whole history.
            assertFalse(settings.getDatabasePath("search_history.db.backup").exists());
            assertEquals(Arrays.asList("kept"), queries(openHistory(null)));
        }
    }
}
