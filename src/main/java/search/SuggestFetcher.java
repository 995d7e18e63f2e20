/*
 * Builds the suggestion list in two steps that share this object's fields. loadHistory runs first
 * and at once shows up to three matching past searches. fetch then downloads the engine's web
 * suggestions, merges them after the history ones without repeats, sets errorCode and notifies the
 * listener. Responses are parsed by URL shape: two engine-specific text formats, the engine with
 * id 7 through a posted location search whose places are kept in locations, and any other engine
 * through a general JSON walk. buildUrl later reads the engine and locations to pick the results
 * URL.
 */
package search;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvovel.QuickSearch.database.SearchHistoryContentProvider;

import suggest.LocationList;

/**
 * The suggestions shown under the search field while typing. For the selected engine
 * (selectConfig) it reads past searches that start with the typed text from the search history
 * provider (loadHistory) and then asks the engine's suggestion URL for web suggestions (fetch).
 * The results are HTML strings with the typed text highlighted: the first resultCount of them
 * come from history, the rest from the web. errorCode tells the screens about the connection of
 * the last fetch: 0 fine, 1 no network (host unknown), 2 limited connection (socket failed).
 */
public final class SuggestFetcher {
    public interface SuggestListener {
        /** Called after a fetch that reached the server. */
        void notifyChanged();
    }

    /**
     * History rows past this many distinct queries are not read.
     */
    private static final int MAX_HISTORY_SUGGESTIONS = 3;
    /**
     * Used for both the connect and the read timeout of each download.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Checked in this order on each object item; the first key holding a string gives the
     * suggestion text.
     */
    private static final String[] TEXT_KEYS = {"phrase", "q", "k", "key", "keyword", "value", "Suggest", "name"};
    /**
     * Checked in this order; the first key holding an array or object is the only one used.
     */
    private static final String[] LIST_KEYS = {"sug", "suggested_queries", "suggestions", "results", "Result", "r", "subkeys", "items"};
    private static final String[] CONTAINER_KEYS = {"res", "gossip", "ResultSet"};

    public SuggestListener listener;
    public volatile int errorCode;
    public volatile ArrayList<String> suggestions = new ArrayList<>();
    public volatile int resultCount;
    public volatile LocationList locations;
    public boolean locationNotFound;
    public SearchEngineManager.SearchEngine currentEngine;

    /**
     * Raw, unhighlighted history queries, kept so that fetch can highlight them again and drop web
     * suggestions that repeat them.
     */
    private volatile ArrayList<String> history = new ArrayList<>();

    public void selectConfig(int engineId) {
        currentEngine = SearchEngineManager.engines.get(engineId);
    }

    /** Past searches starting with text, newest first, without repeats. */
    public void loadHistory(Context context, String text) {
        ArrayList<String> found = new ArrayList<>();
        // Escapes the LIKE wildcards and the escape character itself, so the typed text matches
        // literally as a prefix; "50%_off" becomes "50\%\_off%".
        String like = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        try (Cursor c = context.getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI,
                new String[]{"search_query"}, "search_query LIKE ? ESCAPE '\\'", new String[]{like},
                "date_unix_millis DESC")) {
            // Rows come newest first, so a query repeated with different case keeps its newest
            // spelling and the three slots go to the most recent distinct queries.
            while (c != null && c.moveToNext() && found.size() < MAX_HISTORY_SUGGESTIONS) {
                String query = c.getString(0);
                if (query != null && !containsIgnoreCase(found, query)) found.add(query);
            }
        } catch (SQLException e) {
            // no readable history: suggest from the web only
        }
        // Suggestions are replaced right away, so the history shows before the web answer arrives;
        // resultCount marks them all as history.
        history = found;
        ArrayList<String> shown = new ArrayList<>();
        for (String h : found) shown.add(markUp(h, text));
        suggestions = shown;
        resultCount = found.size();
    }

    /** Fetches the web suggestions for text and puts them after the history ones. */
    public void fetch(String text, AsyncTask task) {
        // Local copies let the whole fetch use one engine and one history list even if
        // selectConfig or loadHistory reassign the fields meanwhile.
        SearchEngineManager.SearchEngine engine = currentEngine;
        ArrayList<String> past = history;
        String url = engine == null ? null : engine.suggestUrl;
        // With no suggestion URL nothing is downloaded; the history-only list from loadHistory
        // stays and the listener is not called.
        if (url == null || url.trim().length() == 0) {
            errorCode = 0;
            return;
        }
        List<String> web = new ArrayList<>();
        LocationList places = null;
        try {
            // This engine posts a JSON body and gets places back; their names become the
            // suggestions. Every other engine gets a GET of the URL with the encoded text
            // appended.
            if (engine.id == 7) {
                places = parseLocations(download(url, weatherRequest(text)));
                places.text = text;
                for (LocationList.Entry e : places.entries) web.add(e.name);
            } else {
                web = parse(url, download(url + encode(text), null));
            }
            errorCode = 0;
        } catch (UnknownHostException e) {
            errorCode = 1;
        } catch (SocketException | SocketTimeoutException e) {
            errorCode = 2;
        } catch (IOException | JSONException | RuntimeException e) {
            // A failed HTTP status, bad JSON or a parse error counts as a working connection: the
            // merge below then runs with whatever web list was filled, often none, so only history
            // shows.
            errorCode = 0;
        }
        // A cancelled task changes nothing but errorCode.
        if (task != null && task.isCancelled()) return;
        if (places != null) locations = places;
        // After a connection error the previous suggestions stay and the listener is not told.
        if (errorCode != 0) return;

        ArrayList<String> shown = new ArrayList<>();
        for (String h : past) shown.add(markUp(h, text));
        // Web results that repeat a history entry, or each other, are skipped ignoring case; with
        // history "Paris", a web "paris" is dropped.
        ArrayList<String> seen = new ArrayList<>(past);
        for (String s : web) {
            // Bold tags some engines send are removed before markUp HTML-encodes the text, where
            // they would otherwise show as literal tags.
            s = s.replaceAll("</?b>", "").trim();
            if (s.length() == 0 || containsIgnoreCase(seen, s)) continue;
            seen.add(s);
            shown.add(markUp(s, text));
        }
        suggestions = shown;
        resultCount = past.size();
        if (listener != null) listener.notifyChanged();
    }

    /** The results URL for text; for the weather engine, the URL of the matching location. */
    public String buildUrl(String text) {
        SearchEngineManager.SearchEngine engine = currentEngine;
        // For this engine the URL takes a location id: an exact name match, or else the first
        // place when the text is the one the places were fetched for.
        if (engine.id == 7) {
            LocationList places = locations;
            LocationList.Entry place = null;
            if (places != null) {
                place = places.find(text);
                if (place == null && text.equals(places.text) && !places.entries.isEmpty()) place = places.entries.get(0);
            }
            // Set on every call for this engine; when no place is found the URL falls back to the
            // encoded text.
            locationNotFound = place == null;
            if (place != null) return engine.searchUrl + place.id;
        }
        return engine.searchUrl + encode(text);
    }

    // ---- responses ----

    /** The suggestion texts of a response from the given suggestion URL. */
    static List<String> parse(String url, String body) throws JSONException {
        List<String> out = new ArrayList<>();
        if (url.contains("/api/2017/suggestions")) {
            // Amazon: keyword suggestions only, gathered into a ["userQuery", ...] array
            String list = SearchEngineHints.extractUserQuery(body);
            // The extracted list loses its last character and is wrapped in brackets to form a
            // JSON array; index 0 is skipped.
            JSONArray a = new JSONArray("[" + list.substring(0, list.length() - 1) + "]");
            for (int i = 1; i < a.length(); i++) out.add(a.getString(i));
        } else if (url.contains("tbm=map")) {
            // Google Maps: the answer holds its list as escaped JSON inside a string
            Matcher m = Pattern.compile("\"(.*?)\"").matcher(SearchEngineHints.extractQuotedStrings(body));
            while (m.find()) out.add(SearchEngineHints.unescapeUnicode(m.group(1)));
        } else {
            // nextValue yields an array or an object, and collect handles both; other values add
            // nothing.
            collect(new JSONTokener(unwrap(body)).nextValue(), out);
        }
        return out;
    }

    /** Strips the ")]}'" guard and a JSONP callback around the JSON. */
    static String unwrap(String body) {
        String s = body.trim();
        // The guard is four characters long.
        if (s.startsWith(")]}'")) s = s.substring(4).trim();
        if (!s.startsWith("[") && !s.startsWith("{")) {
            // Taking the last ')' keeps parentheses inside the JSON; "cb([\"a\"])" becomes
            // "[\"a\"]". Text without a parenthesis pair stays as it is.
            int open = s.indexOf('('), close = s.lastIndexOf(')');
            if (open != -1 && close > open) s = s.substring(open + 1, close);
        }
        return s;
    }

    /** OpenSearch ["text", [items...]], or an engine's object holding its list under a known key. */
    private static void collect(Object json, List<String> out) {
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            // ["abc", ["abc def", "abcd"]] gives its second element; any other array is read as
            // the list itself.
            if (a.length() >= 2 && a.opt(0) instanceof String && a.opt(1) instanceof JSONArray) {
                items(a.optJSONArray(1), out);
            } else {
                items(a, out);
            }
        } else if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (String key : LIST_KEYS) {
                Object v = o.opt(key);
                if (v instanceof JSONArray) {
                    items((JSONArray) v, out);
                    return;
                }
                if (v instanceof JSONObject) {
                    collect(v, out);
                    return;
                }
            }
            // Only tried when no list key matched, and only on keys holding objects; an object
            // with none of these keys adds nothing.
            for (String key : CONTAINER_KEYS) {
                if (o.opt(key) instanceof JSONObject) {
                    collect(o.opt(key), out);
                    return;
                }
            }
        }
    }

    /** Items are strings, arrays starting with the text (or groups of those), or objects. */
    private static void items(JSONArray a, List<String> out) {
        for (int i = 0; i < a.length(); i++) {
            Object item = a.opt(i);
            if (item instanceof String) {
                out.add((String) item);
            } else if (item instanceof JSONArray) {
                JSONArray inner = (JSONArray) item;
                // ["abc def", 0, []] contributes "abc def"; an array of arrays is walked one level
                // deeper.
                if (inner.opt(0) instanceof String) out.add(inner.optString(0));
                else if (inner.opt(0) instanceof JSONArray) items(inner, out);
            } else if (item instanceof JSONObject) {
                for (String key : TEXT_KEYS) {
                    if (((JSONObject) item).opt(key) instanceof String) {
                        out.add(((JSONObject) item).optString(key));
                        break;
                    }
                }
            }
        }
    }

    /** The body the weather location search posts. */
    static String weatherRequest(String text) throws JSONException {
        // The language is the default locale as a language tag, for example "en-US".
        JSONObject params = new JSONObject()
                .put("query", text)
                .put("language", Locale.getDefault().toLanguageTag())
                .put("locationType", "locale");
        return new JSONArray().put(new JSONObject()
                .put("name", "getSunV3LocationSearchUrlConfig")
                .put("params", params)).toString();
    }

    /** dal.getSunV3LocationSearchUrlConfig.{request}.data.location: address[] and placeId[]. */
    static LocationList parseLocations(String body) throws JSONException {
        LocationList list = new LocationList();
        // A missing key throws JSONException, which fetch treats as a working connection with no
        // places.
        JSONObject requests = new JSONObject(body).getJSONObject("dal").getJSONObject("getSunV3LocationSearchUrlConfig");
        Iterator<String> keys = requests.keys();
        // Only the first request entry under the config is read.
        if (!keys.hasNext()) return list;
        JSONObject data = requests.getJSONObject(keys.next()).optJSONObject("data");
        JSONObject location = data == null ? null : data.optJSONObject("location");
        if (location == null) return list;
        JSONArray names = location.getJSONArray("address"), ids = location.getJSONArray("placeId");
        // Names and ids are paired by index up to the shorter array, so an unpaired name is
        // dropped.
        for (int i = 0; i < names.length() && i < ids.length(); i++) list.add(names.getString(i), ids.getString(i));
        return list;
    }

    // ---- helpers ----

    private static String download(String url, String postBody) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (postBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(postBody.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 becomes an IOException, which fetch counts as a working
            // connection.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            String charset = "UTF-8";
            String type = c.getContentType();
            if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
                // "application/json; charset=ISO-8859-1" gives "ISO-8859-1"; 8 is the length of
                // "charset=". Without a charset the body is read as UTF-8.
                charset = type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim();
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return bytes.toString(charset);
            }
        } finally {
            // Runs after success and after any exception, including a failed status.
            c.disconnect();
        }
    }

    private static String markUp(String suggestion, String typed) {
        // Both texts are encoded first, so the typed text still matches inside the encoded
        // suggestion; "a&b" becomes "a&amp;b" in both.
        return SearchEngineHints.highlight(TextUtils.htmlEncode(suggestion), TextUtils.htmlEncode(typed), true);
    }

    /**
     * A linear scan, which is cheap at the few dozen entries a suggestion list holds.
     */
    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String e : list) if (e.equalsIgnoreCase(s)) return true;
        return false;
    }

    private static String encode(String text) {
        try {
            // Form encoding: "new york" becomes "new+york". Java always supports UTF-8, so the
            // fallback only returns the raw text in theory.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
