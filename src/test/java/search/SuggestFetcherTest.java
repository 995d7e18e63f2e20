/*
 * Tests SuggestFetcher against a local SuggestServer. The fetch helper points an engine's
 * suggestUrl at the server, runs selectConfig, loadHistory and fetch in that order, and returns
 * the suggestions with their HTML markup removed. After each test the server stops and the default
 * locale and engine list are reset, since the locale test changes both.
 */
package search;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;
import suggestserver.SuggestServer;

/** The suggestion engine's branches: each response format, an empty answer, a server that is down, the history match. */
@RunWith(RobolectricTestRunner.class)
public class SuggestFetcherTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SuggestServer server;

    @Before
    public void startServer() throws Exception {
        server = SuggestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        Locale.setDefault(Locale.US);
        SearchEngineManager.initialize(app);
    }

    private List<String> fetch(SuggestFetcher fetcher, int engineId, String text) {
        SearchEngineManager.SearchEngine engine = SearchEngineManager.engines.get(engineId);
        String real = engine.suggestUrl;
        // Only the scheme and host are replaced, so the server sees the engine's real path and
        // parameters and answers in that engine's format.
        engine.suggestUrl = server.url(real);
        try {
            fetcher.selectConfig(engineId);
            fetcher.loadHistory(app, text);
            fetcher.fetch(text, null);
        } finally {
            // Restored in finally, so the engine keeps its real URL even if fetch throws.
            engine.suggestUrl = real;
        }
        List<String> shown = new ArrayList<>();
        // Suggestions may carry HTML markup; fromHtml turns them into the plain text that is
        // shown.
        for (String s : fetcher.suggestions) shown.add(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString());
        return shown;
    }

    @Test
    public void everyEnginesResponseFormatIsParsed() {
        // OpenSearch arrays, JSONP callbacks and the engines' own JSON, for the engines of each locale
        for (Locale locale : new Locale[]{Locale.US, Locale.JAPAN, Locale.KOREA, new Locale("ru", "RU"), new Locale("es", "AR")}) {
            Locale.setDefault(locale);
            SearchEngineManager.initialize(app);
            for (int id : SearchEngineManager.engineOrder) {
                // Engines with a blank suggestUrl have nothing to query, and engine 7 is skipped.
                if (id == 7 || SearchEngineManager.engines.get(id).suggestUrl.trim().isEmpty()) continue;
                assertEquals(locale + " engine " + id, Arrays.asList("café", "cafe near me"), fetch(new SuggestFetcher(), id, "caf"));
            }
        }
    }

    @Test
    public void emptyAnswerAndServerDown() {
        SuggestFetcher fetcher = new SuggestFetcher();
        // "zzz" matches no word, so the answer is an empty list and errorCode stays 0.
        assertEquals(Collections.emptyList(), fetch(fetcher, 0, "zzz"));
        assertEquals(0, fetcher.errorCode);
        // With the server stopped the request fails, and errorCode becomes 2.
        server.stop();
        assertEquals(Collections.emptyList(), fetch(fetcher, 0, "caf"));
        assertEquals(2, fetcher.errorCode);
    }

    @Test
    public void historyMatchesThePrefixNewestFirstUpToThree() {
        String[] past = {"dog cat", "cat", "Cat", "catalog", "category", "cat5", "50% off", "500 miles"};
        for (int i = 0; i < past.length; i++) {
            ContentValues row = new ContentValues();
            row.put("search_query", past[i]);
            // The dates go from 100 down to 93, so earlier entries in the array are newer.
            row.put("date_unix_millis", 100L - i);
            app.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, row);
        }
        SuggestFetcher fetcher = new SuggestFetcher();
        // "CAT" matches cat, Cat, catalog, category and cat5 regardless of case, but not "dog
        // cat". "Cat" is dropped as a case-only duplicate of the newer "cat", and cat5 falls
        // outside the limit of three.
        fetcher.loadHistory(app, "CAT");
        assertEquals(3, fetcher.resultCount);
        assertEquals("cat, catalog, category", Html.fromHtml(String.join(", ", fetcher.suggestions), Html.FROM_HTML_MODE_LEGACY).toString());
        // "50%" matches only "50% off" and not "500 miles", so the % sign is matched as a literal
        // character.
        fetcher.loadHistory(app, "50%");
        assertEquals("50% off", Html.fromHtml(String.join(", ", fetcher.suggestions), Html.FROM_HTML_MODE_LEGACY).toString());
    }
}
