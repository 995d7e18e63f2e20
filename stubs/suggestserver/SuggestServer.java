/*
 * Stand-in for the search engines' web suggestion servers (Google, Google Images/News/Maps,
 * YouTube, Twitter, Wikipedia, Bing, DuckDuckGo, Yahoo!, Yahoo! Japan, eBay, Mercado Libre,
 * Amazon, Yandex, Naver, Daum, Nate and the weather location search). Those hosts cannot be
 * reached here, so runs and tests point an engine's suggestUrl at this server (see url()).
 * It listens on 127.0.0.1 only and answers from its own word list: the words that start with the
 * typed text, in the response format of the engine whose URL path and parameters it was asked
 * with. The app's code keeps its real URLs.
 */
package suggestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SuggestServer {
    public static final String[] WORDS = {
            "weather", "weather tomorrow", "weather radar", "web", "wikipedia",
            "london", "london eye", "londonderry", "los angeles", "paris", "paris, texas",
            "café", "cafe near me", "cat", "cat food", "cats and dogs"};

    private final HttpServer server;
    public volatile int requests;
    public volatile String lastRequest;

    private SuggestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static SuggestServer start() throws IOException {
        return new SuggestServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The engine's real suggestion URL with its scheme and host replaced by this server. */
    public String url(String realSuggestUrl) {
        return realSuggestUrl.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + port());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        lastRequest = exchange.getRequestURI().toString();
        Map<String, String> params = new LinkedHashMap<>();
        // The typed text is the last parameter's value whatever its name, whereas the real servers
        // read it by name.
        String lastValue = "";
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                lastValue = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(pair.substring(0, eq), lastValue);
            }
        }
        String body;
        if (path.endsWith("/redux-dal")) {
            String request = read(exchange.getRequestBody());
            Matcher m = Pattern.compile("\"query\":\"(.*?)\"").matcher(request);
            body = weather(m.find() ? m.group(1) : "");
        } else {
            // every real suggestion URL ends with the parameter that carries the typed text
            body = answer(path, params, lastValue, matches(lastValue));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static List<String> matches(String text) {
        List<String> out = new ArrayList<>();
        String prefix = text.toLowerCase(Locale.ROOT);
        for (String w : WORDS) {
            if (prefix.length() > 0 && w.startsWith(prefix)) out.add(w);
        }
        return out;
    }

    private static String answer(String path, Map<String, String> params, String q, List<String> words) {
        String callback = params.containsKey("callback") ? params.get("callback") : params.get("_callback");
        if (path.startsWith("/complete/search") && ("img".equals(params.get("client")) || "news-cc".equals(params.get("client")))) {
            // Google's own clients: JSONP, each item [text, 0]
            StringBuilder b = new StringBuilder("window.google.ac.h([" + str(q) + ",[");
            for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append("[").append(str(words.get(i))).append(",0]");
            return b.append("],{\"q\":\"x\",\"t\":{\"bpc\":false}}])").toString();
        }
        if (path.equals("/w/api.php")) {
            // Wikipedia OpenSearch: text, titles, descriptions, links
            List<String> empty = new ArrayList<>(), links = new ArrayList<>();
            for (String w : words) {
                empty.add("");
                links.add("https://en.wikipedia.org/wiki/" + w.replace(' ', '_'));
            }
            return "[" + str(q) + "," + list(words) + "," + list(empty) + "," + list(links) + "]";
        }
        if (path.startsWith("/sugg/gossip")) {
            // Yahoo! gossip, yjsonp
            StringBuilder b = new StringBuilder("YAHOO.SA.apps[0].cb.sacb({\"gossip\":{\"qry\":" + str(q) + ",\"gprid\":\"x\",\"results\":[");
            for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append("{\"key\":").append(str(words.get(i))).append(",\"mrk\":").append(q.length()).append("}");
            return b.append("]}})").toString();
        }
        if (path.contains("AssistSearchService")) {
            return "{\"ResultSet\":{\"totalResultsAvailable\":" + words.size() + ",\"Result\":" + list(words) + "}}";
        }
        if (path.equals("/autosug")) {
            // eBay
            return "/**/" + callback + "({\"prefix\":" + str(q) + ",\"res\":{\"sug\":" + list(words) + ",\"categories\":[]}})";
        }
        if (path.endsWith("/autosuggest")) {
            // Mercado Libre
            StringBuilder b = new StringBuilder("{\"q\":" + str(q) + ",\"suggested_queries\":[");
            for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append("{\"q\":").append(str(words.get(i))).append(",\"match_start\":0,\"match_end\":").append(q.length()).append(",\"filters\":[]}");
            return b.append("]}").toString();
        }
        if (path.equals("/api/2017/suggestions")) {
            // Amazon: a widget entry, then keyword entries
            StringBuilder b = new StringBuilder("{\"alias\":\"aps\",\"prefix\":" + str(q) + ",\"suffix\":null,\"suggestions\":[{\"suggType\":\"WidgetSuggestion\",\"type\":\"WIDGET\",\"widgetType\":\"x\"}");
            for (String w : words) b.append(",{\"suggType\":\"KeywordSuggestion\",\"type\":\"KEYWORD\",\"value\":").append(str(w)).append(",\"refTag\":\"nb_sb_ss_i\",\"strategyId\":\"organic\",\"ghost\":false,\"help\":false}");
            return b.append("],\"suggestionTitleId\":null,\"responseId\":\"x\",\"shuffled\":false}").toString();
        }
        if (path.equals("/s") && "map".equals(params.get("tbm"))) {
            // Google Maps: the list is JSON inside the string "d"
            StringBuilder inner = new StringBuilder("[[\\\"" + escapeInner(q) + "\\\",[");
            for (int i = 0; i < words.size(); i++) inner.append(i > 0 ? "," : "").append("[0,[[\\\"").append(escapeInner(words.get(i))).append("\\\",\\\"0x47d8a00baf21de75:0x52963a5addd52a99\\\"]]]");
            return "{\"e\":\"x\",\"c\":0,\"u\":\"/s\",\"p\":true,\"d\":\")]}'\\n" + inner + "]]]\"}";
        }
        if (path.equals("/nx/ac")) {
            // Naver: items is a list of groups of [text]
            StringBuilder b = new StringBuilder(callback + "({\"query\":[" + str(q) + "],\"answer\":[],\"items\":[[");
            for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append("[").append(str(words.get(i))).append("]");
            return b.append("],[]]})").toString();
        }
        if (path.equals("/sushi/pc/get")) {
            // Daum, and Nate with a callback
            StringBuilder b = new StringBuilder("{\"q\":" + str(q) + ",\"subkeys\":[");
            for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append("{\"keyword\":").append(str(words.get(i))).append(",\"highlighted\":[[0,").append(q.length()).append("]]}");
            b.append("]}");
            return callback == null ? b.toString() : callback + "(" + b + ")";
        }
        // OpenSearch JSON (Google firefox client, YouTube, Twitter, Bing, DuckDuckGo), as JSONP
        // when asked with a callback (Yandex)
        String open = "[" + str(q) + "," + list(words) + "]";
        return callback == null ? open : callback + "(" + open + ")";
    }

    private static String weather(String q) {
        List<String> words = matches(q);
        List<String> ids = new ArrayList<>();
        for (String w : words) ids.add("place-" + w.replaceAll("[^a-z0-9]+", "-"));
        String data = words.isEmpty() ? "null" : "{\"location\":{\"address\":" + list(words) + ",\"placeId\":" + list(ids) + "}}";
        return "{\"dal\":{\"getSunV3LocationSearchUrlConfig\":{\"language:en-US;locationType:locale;query:" + q
                + "\":{\"loading\":false,\"loaded\":true,\"data\":" + data + ",\"status\":" + (words.isEmpty() ? 404 : 200) + "}}}}";
    }

    private static String list(List<String> words) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < words.size(); i++) b.append(i > 0 ? "," : "").append(str(words.get(i)));
        return b.append("]").toString();
    }

    /** A JSON string literal, with characters outside ASCII as \\u escapes. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Text of a string inside the JSON that itself sits in a JSON string. */
    private static String escapeInner(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 0x7e) b.append(String.format("\\\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
