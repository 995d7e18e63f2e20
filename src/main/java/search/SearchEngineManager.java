/*
 * Builds a static registry of search engines whose suggestion and result URLs come from the device
 * language and country, and tracks the user's order and visibility for them. initialize works out
 * the language and country and, on its first call, restores the saved widget-to-engine map. It
 * rebuilds every engine entry only when the locale has changed since the last call, then adds the
 * optional custom engine and calls loadOrder. loadOrder builds engineOrder from a stored or
 * default sequence, inserts the custom engine, aligns URL schemes through updateHttps, and splits
 * the result into all, visible and hidden lists. All state lives in static fields, and prefs must
 * be set by initialize before loadOrder, updateHttps or applyHighlightFormat run.
 */
package search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.widget.WidgetStateManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.cedarsoftware.util.io.JsonReader;

import utils.LocaleContextWrapper;

/**
 * Holds only static state and static methods, so every caller in the process shares one engine
 * table, one order and one locale.
 */
public final class SearchEngineManager {
    /**
     * Engine table keyed by numeric id; each value's id field equals its key, and the key -1 is
     * reserved for the user-defined custom engine.
     */
    public static final SparseArray<SearchEngine> engines = new SparseArray<>();
    /**
     * Ids of the engines to show, in display order, after hidden ids have been removed by
     * loadOrder.
     */
    public static ArrayList<Integer> engineOrder = new ArrayList<>(14);
    /**
     * Full ordered id list including hidden engines, taken as a copy of engineOrder before hidden
     * ids are removed.
     */
    public static ArrayList<Integer> allEngineIds = new ArrayList<>();
    /**
     * Positions within allEngineIds of the ids that loadOrder removed from engineOrder because
     * they are hidden.
     */
    public static ArrayList<Integer> hiddenIndices = new ArrayList<>();
    /**
     * Lower-case ISO language code set by initialize after remapping legacy codes; it drives every
     * locale-dependent URL and the default order.
     */
    public static String language = "";
    public static String country = "";
    /**
     * News home URL built with the same edition value as the news search entry; it is reassigned
     * each time initialize rebuilds the engines.
     */
    public static String newsUrl;
    /**
     * Records which scheme the supportsHttps engines' URLs currently use, so updateHttps rewrites
     * them only when the preference differs from this state.
     */
    public static boolean httpsEnabled = true;
    public static int customEngineId;
    /**
     * Assigned lazily in initialize; the other static methods read it without a null check, so
     * initialize must run first.
     */
    public static SharedPreferences prefs;

    /**
     * Rebuilds engineOrder from the stored preference or from a per-language default, places or
     * removes the custom engine id -1, updates URL schemes, then removes hidden ids. It also fills
     * allEngineIds and hiddenIndices. It reads prefs and language, so initialize must have run
     * first.
     */
    public static void loadOrder() {
        // The default value ".." is two characters long, so taking the last two characters below
        // never goes out of range on a fresh install.
        String storedOrder = prefs.getString("reorderedSearchEngines", "..");
        String langFromStoredOrder = storedOrder.substring(storedOrder.length() - 2);
        // A stored order is reused only if it ends with the current language code; otherwise, or
        // when nothing is stored, the language-specific default sequence replaces it.
        if (storedOrder.equals("..") || !langFromStoredOrder.equals(SearchEngineManager.language)) {
            engineOrder.clear();
            // Default sequence for most languages, by engine id: 0, 2, 10, 18, 11, 3, 17, 1, 7,
            // 15, 16, 9, 6, with 4 appended below.
            engineOrder.add(0);
            engineOrder.add(2);

            engineOrder.add(10);
            engineOrder.add(18);

            engineOrder.add(11);
            engineOrder.add(3);
            engineOrder.add(17);
            engineOrder.add(1);
            engineOrder.add(7);
            engineOrder.add(15);
            engineOrder.add(16);

            engineOrder.add(9);

            engineOrder.add(6);
            // Engine 4 is left out when the language code appears in this space-separated list;
            // the match is a substring search on the string.
            if (!"ja ar zh ko ru".contains(SearchEngineManager.language)) {
                engineOrder.add(4);
            }
            // Korean puts ids 12, 13 and 14 first and drops 6, which gives 12, 13, 14, 0, 2, 10,
            // 18, 11, 3, 17, 1, 7, 15, 16, 9. Those three engines are created in initialize only
            // for this language.
            if (SearchEngineManager.language.equals("ko")) {
                engineOrder.add(0, 12);
                engineOrder.add(1, 13);
                engineOrder.add(2, 14);
                engineOrder.remove(engineOrder.indexOf(6));
            } else if (SearchEngineManager.language.equals("ru")) {
                // Russian puts id 8 first and drops 6, and 4 was already left out above, so the
                // order starts 8, 0, 2, 10.
                engineOrder.add(0, 8);
                engineOrder.remove(engineOrder.indexOf(6));
            } else if (SearchEngineManager.language.equals("ar")) {
                engineOrder.remove(engineOrder.indexOf(6));
            }
        } else {
            // The JSON reader gives back whole numbers as Long values, so each one is narrowed to
            // int before it goes into engineOrder.
            ArrayList<Long> newOrderL = (ArrayList<Long>) JsonReader.jsonToJava(storedOrder);
            engineOrder.clear();
            for (long l : newOrderL) engineOrder.add((int) l);
        }

        // The custom engine's place comes from a preference; an unrecognised value falls through
        // the default label into the "beginning" case.
        if (prefs.getBoolean("enableCustomSearchEngine", false)) {
            int index;
            switch (prefs.getString("customSearchEnginePositionInList", "middle")) {
                default:
                case "beginning":
                    index = 0;
                    break;

                case "middle":
                    // Integer division picks the midpoint; with 14 ids the custom engine goes in
                    // at index 7, and with 13 ids at index 6.
                    index = engineOrder.size() / 2;
                    break;

                case "end":
                    index = engineOrder.size();
                    break;
            }
            // Inserts -1 only if it is absent, so a stored order that already contains the custom
            // engine keeps its saved position.
            if (!engineOrder.contains(-1)) engineOrder.add(index, -1);
            // Read only while the custom engine is enabled; otherwise customEngineId keeps
            // whatever value it held before.
            customEngineId = prefs.getInt("customSearchEngineVirtualID", -1);
        } else {
            // When the custom engine is off, its id is removed so that no later lookup in engines
            // meets the -1 key.
            if (engineOrder.contains(-1)) engineOrder.remove(engineOrder.indexOf(-1));
        }

        // Runs before hidden ids are removed, so the scheme rewrite covers every id in the full
        // order.
        updateHttps();
        // Copies the list before hidden removal, so allEngineIds keeps hidden engines and their
        // positions.
        allEngineIds = (ArrayList<Integer>) engineOrder.clone();
        String hiddenIdsString = prefs.getString("hiddenSearchEngineIDs", "");
        ArrayList<Integer> hiddenIds = new ArrayList<>();
        // The hidden list is a comma-separated string of ids; only strings longer than one
        // character are split, and a token that is not a number makes Integer.valueOf throw.
        if (hiddenIdsString.length() > 1) {
            String[] tokens = hiddenIdsString.split(",");
            for (String s : tokens) hiddenIds.add(Integer.valueOf(s));
        }
        // Passing an Integer object makes remove delete by value, not by index, so hiding id 2
        // removes the element 2 wherever it sits.
        for (int id : hiddenIds) engineOrder.remove(Integer.valueOf(id));
        // When every engine is hidden, the first id of the full order is put back so the visible
        // list is never empty.
        if (engineOrder.size() == 0) engineOrder.add(allEngineIds.get(0));
        hiddenIndices.clear();

        // Records the full-list position of each removed id; with allEngineIds 0, 2, 10 and hidden
        // "2,10", engineOrder becomes just 0 and hiddenIndices becomes 1, 2.
        for (int id : allEngineIds) {
            if (!engineOrder.contains(id))hiddenIndices.add(allEngineIds.indexOf(id));
        }
    }

    /**
     * Looks the id up in the engine table; an id with no entry gives null and the field access
     * then throws.
     */
    public static String getName(int engineId) {
        return engines.get(engineId).name;
    }

    /**
     * Registers the user-defined engine under key -1 from its preferences, only while the custom
     * engine is enabled.
     */
    public static void addCustomEngine(Context context) {
        if (prefs.getBoolean("enableCustomSearchEngine", false)) {
            String name = prefs.getString("customSearchEngineName", context.getString(R.string.a_new_website));
            String suggestionsUrl = prefs.getString("customSearchEngineSuggestionsURL", "");
            String searchUrl = prefs.getString("customSearchEngineWebResultsURL", "");
            // The custom entry is marked as not supporting https, so updateHttps never rewrites
            // the URLs the user typed in.
            SearchEngine customEngine = new SearchEngine(name, "Custom Search Engine", -1, suggestionsUrl, searchUrl,
                    R.drawable.custom_search_engine_favicon, R.drawable.custom_website_logo, false);
            engines.put(-1, customEngine);
        }
    }

    /**
     * Sets language, country and prefs, then rebuilds the whole engine table when the locale
     * differs from the previous call, or when the table is still empty. On a rebuild it finishes
     * by adding the custom engine and reloading the order.
     */
    public static void initialize(Context originalContext) {
        QSApplication.logMessage("SearchEngineManager.initializeSearchEngines() locale = " + Locale.getDefault());

        final Context context;
        // Wraps the context on API 24 and later when the app has a custom locale, so the localized
        // resource strings below follow that locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null) {
            context = LocaleContextWrapper.wrap(originalContext);
        } else {
            context = originalContext;
        }

        // Only the first call creates prefs; later calls reuse it.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The previous values are kept so that locale-change detection can compare against them
        // after language and country are reassigned.
        final String previousLanguage = language;
        final String previousCountry = country;
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry().toLowerCase();
        // Maps the legacy codes that Locale can return to their current equivalents, so that
        // comparisons and URLs use one form.
        if (language.equals("in")) language = "id";
        else if (language.equals("iw")) language = "he";
        else if (language.equals("ji")) language = "yi";

        boolean hasLanguageChanged;
        // An empty engine table means this is the first call in the process, so the widget state
        // is restored here and a rebuild is forced.
        if (engines.size() == 0) {
            // loading has not yet started

            if (WidgetStateManager.widgetEngineIds == null) {
                // try-with-resources closes both streams whether or not the read succeeds.
                try (FileInputStream fis = context.openFileInput("widget_state_serialized.binary");
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    WidgetStateManager.widgetEngineIds = (HashMap<Integer, Integer>) ois.readObject();
                } catch (Exception e) {
                    // A missing file is the normal first-run case and is ignored; any other
                    // failure is reported to Crashlytics and the file is deleted so the next start
                    // does not fail on it again.
                    if (!(e instanceof java.io.FileNotFoundException)) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        context.deleteFile("widget_state_serialized.binary");
                    }
                } finally {
                    WidgetStateManager.logWidgetIds();
                    // Runs even after a failure, so widgetEngineIds is never left null once this
                    // block has run.
                    if (WidgetStateManager.widgetEngineIds == null)
                        WidgetStateManager.widgetEngineIds = new HashMap<>();
                }
            }
            // On later calls the flag is true only if the language or the country changed.
            hasLanguageChanged = true;
        } else hasLanguageChanged = !language.equals(previousLanguage) || !country.equals(previousCountry);

        // Returning early also skips addCustomEngine and loadOrder, so a call with an unchanged
        // locale leaves the table and the order as they are.
        if (!hasLanguageChanged) return;

        // Highlight tags depend on language, so they are rebuilt together with the engines.
        applyHighlightFormat(context);

        String renderedLanguage = Locale.getDefault().getDisplayLanguage();
        String renderedCountry = Locale.getDefault().getDisplayCountry();
        // An empty display country stays empty, so names such as "Google" get no suffix;
        // otherwise, for example, en_US gives "Google — USA".
        if (renderedCountry.length() != 0) {
            if (renderedCountry.equals("United States")) renderedCountry = "USA";
            else if (renderedCountry.equals("United Kingdom")) renderedCountry = "UK";
            else if (renderedCountry.equals("المملكة العربية السعودية")) renderedCountry = "السعودية";
            else if (renderedCountry.equals("الامارات العربية المتحدة")) renderedCountry = "الامارات";
            renderedCountry = " — " + renderedCountry;
        }

        String googleLanguage = language;

        // For these countries the hl value gains an upper-case region, so pt with br becomes
        // "pt-BR"; other locales send the bare language.
        if (country.equals("br") || country.equals("pt") || country.equals("tw") || country.equals("cn")) {
            googleLanguage += "-" + country.toUpperCase();
        }

        SearchEngine mEngine;

        mEngine = new SearchEngine("Google" + renderedCountry, "Google", 0,
                "https://www.google.com/complete/search?client=firefox&hl="
                        + googleLanguage + "&gl="
                        + country + "&q=",
                "https://www.google.com/m/search?&ie=utf-8&oe=utf-8&aq=3&hl="
                        + googleLanguage + "&gl="
                        + country + "&client=ms-android-google&q=", R.drawable.google_favicon, R.drawable.google_logo, true);

        engines.put(0, mEngine);

        // The image entry shares the hl and gl values computed for the main Google entry.
        mEngine = new SearchEngine(context.getString(R.string.google_images), "Google Images", 11,
                "https://www.google.com/complete/search?client=img&ds=i&hl="
                        + googleLanguage + "&gl=" + country + "&q=",
                "https://www.google.com/m/search?&ie=utf-8&oe=utf-8&tbm=isch&hl="
                        + googleLanguage + "&gl=" + country
                        + "&client=ms-android-google&q=", R.drawable.google_images_favicon, R.drawable.google_images_logo, true);

        engines.put(11, mEngine);

        // The display language is placed between the localized resource text and a closing
        // parenthesis appended here.
        mEngine = new SearchEngine(context.getString(R.string.wikipedia) + renderedLanguage + ")", "Wikipedia", 1,
                "https://" + language + ".wikipedia.org/w/api.php?action=opensearch&search=",
                "https://" + language + ".m.wikipedia.org/wiki?search=", R.drawable.wikipedia_favicon, R.drawable.wikipedia_logo, true);

        engines.put(1, mEngine);

        final String bingCountry = country;

        final String bingLanguage = language;

        // The suggestion market uses the lower-case country while the search URL below upper-cases
        // it, so en with us gives "en-us" here and "en-US" there.
        String bingSuggestionsUrl = "https://www.bing.com/osjson.aspx?form=OSDJAS&language=" + bingLanguage + "-" + bingCountry + "&query=";
        String bingSearchUrl = "https://m.bing.com/?setmkt=" + bingLanguage + "-" + bingCountry.toUpperCase() + "&setlang=match&q=";

        mEngine = new SearchEngine("Bing" + renderedCountry, "Bing", 10, bingSuggestionsUrl, bingSearchUrl, R.drawable.bing_favicon, R.drawable.bing_logo, true);

        engines.put(10, mEngine);

        final String ebayCountry = country;

        final String ebayLanguage = language;

        String ebaySourceID, ebayHost;

        // Maps a lower-case country to a pair: element 0 is a source id used in the suggestion
        // URL, and element 1 is the site base URL.
        Map<String, String[]> ebaySourcesData = new HashMap<>();
        ebaySourcesData.put("gb", new String[]{"3", "https://www.ebay.co.uk"});
        ebaySourcesData.put("es", new String[]{"186", "https://www.ebay.es"});
        ebaySourcesData.put("us", new String[]{"0", "https://www.ebay.com"});
        ebaySourcesData.put("ca", new String[]{"2", "https://www.ebay.ca"});
        ebaySourcesData.put("au", new String[]{"15", "https://www.ebay.com.au"});
        ebaySourcesData.put("at", new String[]{"77", "https://www.ebay.at"});
        ebaySourcesData.put("de", new String[]{"77", "https://www.ebay.de"});
        ebaySourcesData.put("fr", new String[]{"71", "https://www.ebay.fr"});
        ebaySourcesData.put("ie", new String[]{"3", "https://www.ebay.ie"});
        ebaySourcesData.put("it", new String[]{"101", "https://www.ebay.it"});
        ebaySourcesData.put("ch", new String[]{"77", "https://www.ebay.ch"});
        ebaySourcesData.put("nl", new String[]{"146", "https://www.ebay.nl"});

        // For French speakers the Canadian entry is replaced by a French-language site.
        if (ebayLanguage.equals("fr")) {
            ebaySourcesData.put("ca", new String[]{"71", "https://www.cafr.ebay.ca"});
        }

        // Belgium gets a Dutch-language site only for Dutch speakers and a French-language site
        // for everyone else.
        if (ebayLanguage.equals("nl")) {
            ebaySourcesData.put("be", new String[]{"123", "https://www.benl.ebay.be"});
        } else {
            ebaySourcesData.put("be", new String[]{"71", "https://www.befr.ebay.be"});
        }

        ebaySourcesData.put("ar", new String[]{"MLA", "https://listado.mercadolibre.com.ar/"});
        ebaySourcesData.put("mx", new String[]{"MLM", "https://listado.mercadolibre.com.mx/"});
        ebaySourcesData.put("br", new String[]{"MLB", "https://lista.mercadolivre.com.br/"});
        ebaySourcesData.put("cl", new String[]{"MLC", "https://listado.mercadolibre.cl/"});
        ebaySourcesData.put("pe", new String[]{"MPE", "https://listado.mercadolibre.com.pe/"});
        ebaySourcesData.put("co", new String[]{"MCO", "https://listado.mercadolibre.com.co/"});
        ebaySourcesData.put("ve", new String[]{"MLV", "https://listado.mercadolibre.com.ve/"});
        String ebaySiteName = "eBay" + renderedCountry;
        // A country missing from the table falls back to the "us" pair, and the name then shows
        // the US display country instead of the locale's own.
        String[] ebaySiteData = ebaySourcesData.get(ebayCountry);
        if (ebaySiteData == null) {
            ebaySiteData = ebaySourcesData.get("us");
            ebaySiteName = "eBay (" + Locale.US.getDisplayCountry() + ")";
        }

        ebaySourceID = ebaySiteData[0];
        ebayHost = ebaySiteData[1];

        int ebayFaviconId, ebayLogoId;

        String sourceName, ebaySuggestUrl;

        // Only the auction-site hosts need the search path appended; the other hosts in the table
        // end with a slash and take the query directly.
        if (ebayHost.contains("ebay.")) {
            ebayHost += "/sch/i.html?_nkw=";
        }

        // The table's source ids for the second site family begin with "M", which chooses that
        // family's suggestion endpoint, name and icons.
        if (ebaySourceID.startsWith("M")) { // Mercado Libre
            ebaySuggestUrl = "https://http2.mlstatic.com/resources/sites/" + ebaySourceID + "/autosuggest?showFilters=false&limit=10&api_version=2&q=";
            if (ebaySourceID.equals("MLB")) {
                // Brazil: https://lista.mercadolivre.com.br/
                ebaySiteName = "MercadoLivre" + renderedCountry;
            } else {
                // Elsewhere: https://listado.mercadolibre.*.*/
                ebaySiteName = "MercadoLibre" + renderedCountry;
            }
            sourceName = "MercadoLibre";
            ebayFaviconId = R.drawable.mercado_libre_favicon;
            ebayLogoId = R.drawable.mercado_libre_logo;
        } else { // eBay
            // The source id from the table is inserted into the suggestion URL, so de gives id
            // "77" and gb gives "3".
            ebaySuggestUrl = "https://autosug.ebaystatic.com/autosug?callback=GH_ac_callback&version=1279292363&_jgr=1&sId="
                    + ebaySourceID
                    + "&kwd=";
            sourceName = "eBay";
            ebayFaviconId = R.drawable.ebay_favicon;
            ebayLogoId = R.drawable.ebay_logo;
        }

        mEngine = new SearchEngine(ebaySiteName, sourceName, 4,
                ebaySuggestUrl,
                ebayHost, ebayFaviconId, ebayLogoId, true);

        engines.put(4, mEngine);

        final String amazonCountry;
        String amazonSiteName;

        // A supported country keeps its own site and the rendered suffix; otherwise the language
        // picks a site, and anything unmatched falls back to the US site.
        if (country.length() != 0 && "us gb fr de jp ca cn it es br au mx in be".contains(country))

        {
            amazonSiteName = renderedCountry;
            amazonCountry = country;
        } else if (language.equals("ja")) {
            amazonSiteName = " " + Locale.JAPAN.getDisplayCountry();
            amazonCountry = "jp";
        } else if (language.equals("zh")) {
            amazonSiteName = " " + Locale.CHINA.getDisplayCountry();
            amazonCountry = "cn";
        } else if (language.equals("de")) {
            amazonSiteName = " — " + Locale.GERMANY.getDisplayCountry();
            amazonCountry = "de";
        } else if (language.equals("pt")) {
            amazonSiteName = " — Brasil";
            amazonCountry = "br";
        } else {
            amazonSiteName = " — " + Locale.US.getDisplayCountry();
            amazonCountry = "us";
        }

        // Each value holds the suggestion endpoint in element 0 and the search URL in element 1;
        // every country that the choice above can return has an entry.
        Map<String, String[]> amazonSourcesData = new HashMap<>();
        amazonSourcesData.put("us", new String[]{"https://completion.amazon.com/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=en_US&avg-ks-time=1028&fb=1&plain-mid=1&client-info=amazon-search-ui&prefix=", "https://www.amazon.com/s?k="});
        amazonSourcesData.put("gb", new String[]{"https://completion.amazon.co.uk/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=en_GB&avg-ks-time=440&fb=1&plain-mid=3&client-info=amazon-search-ui&prefix=", "https://www.amazon.co.uk/s?k="});
        amazonSourcesData.put("fr", new String[]{"https://completion.amazon.fr/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onfocuswithsearchterm&wc=&lop=fr_FR&avg-ks-time=540&fb=1&plain-mid=5&client-info=amazon-search-ui&prefix=", "https://www.amazon.fr/s?k="});
        amazonSourcesData.put("de", new String[]{"https://completion.amazon.de/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=de_DE&avg-ks-time=8562&fb=1&plain-mid=4&client-info=amazon-search-ui&prefix=", "https://www.amazon.de/s?k="});
        amazonSourcesData.put("jp", new String[]{"https://origin-completion.amazon.co.jp/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=ja_JP&avg-ks-time=1891&fb=1&plain-mid=6&client-info=amazon-search-ui&prefix=", "https://www.amazon.co.jp/s?k="});
        amazonSourcesData.put("ca", new String[]{"https://completion.amazon.ca/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=en_CA&avg-ks-time=2075&fb=1&plain-mid=7&client-info=amazon-search-ui&prefix=", "https://www.amazon.ca/s?k="});
        amazonSourcesData.put("cn", new String[]{"https://completion.amazon.cn/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=zh_CN&avg-ks-time=4647&fb=1&plain-mid=3240&client-info=amazon-search-ui&prefix=", "https://www.amazon.cn/s?k="});
        amazonSourcesData.put("it", new String[]{"https://completion.amazon.it/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=it_IT&avg-ks-time=5363&fb=1&plain-mid=35691&client-info=amazon-search-ui&prefix=", "https://www.amazon.it/s?k="});
        amazonSourcesData.put("es", new String[]{"https://completion.amazon.es/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=es_ES&avg-ks-time=1231&fb=1&plain-mid=44551&client-info=amazon-search-ui&prefix=", "https://www.amazon.es/s?k="});
        amazonSourcesData.put("br", new String[]{"https://completion.amazon.com.br/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=pt_BR&avg-ks-time=2625&fb=1&plain-mid=526970&client-info=amazon-search-ui&prefix=", "https://www.amazon.com.br/s?k="});
        amazonSourcesData.put("au", new String[]{"https://completion.amazon.com.au/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Search&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=en_AU&avg-ks-time=1475&fb=1&plain-mid=111172&client-info=amazon-search-ui&prefix=", "https://www.amazon.com.au/s?k="});
        amazonSourcesData.put("mx", new String[]{"https://completion.amazon.com.mx/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=es_MX&avg-ks-time=1427&fb=1&plain-mid=771770&client-info=amazon-search-ui&prefix=", "https://www.amazon.com.mx/s?k="});
        amazonSourcesData.put("in", new String[]{"https://origin-completion.amazon.in/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=en_IN&avg-ks-time=804&fb=1&plain-mid=44571&client-info=amazon-search-ui&prefix=", "https://www.amazon.in/s?k="});

        // The Belgian suggestion endpoint takes a locale that follows the language: nl gives
        // nl_BE, en gives en_BE and every other language gives fr_BE.
        String amazonLocale = "fr_BE";
        switch (language) {
            case "nl":
                amazonLocale = "nl_BE";
                break;
            case "en":
                amazonLocale = "en_BE";
                break;
        }
        amazonSourcesData.put("be", new String[]{"https://completion.amazon.com.be/api/2017/suggestions?limit=11&suggestion-type=WIDGET&suggestion-type=KEYWORD&page-type=Gateway&alias=aps&site-variant=desktop&version=3&event=onkeypress&wc=&lop=" + amazonLocale + "&avg-ks-time=1043&fb=1&plain-mid=679831071&client-info=amazon-search-ui&prefix=", "https://www.amazon.com.be/s?k="});

        // amazonCountry is always one of the keys put above, so both array lookups find an entry.
        mEngine = new SearchEngine("Amazon" + amazonSiteName, "Amazon", 6, amazonSourcesData.get(amazonCountry)[0], amazonSourcesData.get(amazonCountry)[1], R.drawable.amazon_favicon, R.drawable.amazon_logo, true);

        engines.put(6, mEngine);

        // Pick a news edition country when the locale has none
        String newsLanguage = language;
        String newsCountry = country;

        // A locale with no country gets a news edition country from its language; other languages
        // keep an empty country.
        if (newsCountry.length() == 0) {
            if (newsLanguage.equals("en")) newsCountry = "us";
            else if (newsLanguage.equals("de")) newsCountry = "de";
            else if (newsLanguage.equals("fr")) newsCountry = "fr";
            else if (newsLanguage.equals("it")) newsCountry = "it";
            else if (newsLanguage.equals("es")) newsCountry = "es";
            else if (newsLanguage.equals("ko")) newsCountry = "kr";
            else if (newsLanguage.equals("ru")) newsCountry = "ru";
            else if (newsLanguage.equals("ja")) newsCountry = "jp";
            else if (newsLanguage.equals("ar")) newsCountry = "me";
            else if (newsLanguage.equals("he")) newsCountry = "il";
            else if (newsLanguage.equals("zh")) newsCountry = "cn";
        }

        // The edition code for Great Britain is "uk", not the ISO code "gb".
        if (newsCountry.equals("gb")) newsCountry = "uk";

        // Like googleLanguage, these countries add an upper-case region to the language, so zh
        // with cn becomes "zh-CN".
        if (newsCountry.equals("br") || newsCountry.equals("pt") || newsCountry.equals("tw") || newsCountry.equals("cn")) {
            newsLanguage += "-" + newsCountry.toUpperCase();
        }

        // Hong Kong is forced to "zh-TW" whatever the device language is.
        if (newsCountry.equals("hk")) newsLanguage = "zh-TW";

        String ned;

        // Keys are the news language followed directly by the news country; values are the edition
        // codes to send for those combinations.
        Map<String, String> countryCodeMapping = new HashMap<>();
        countryCodeMapping.put("enau", "au");
        countryCodeMapping.put("enca", "ca");
        countryCodeMapping.put("dede", "de");
        countryCodeMapping.put("eses", "es");
        countryCodeMapping.put("frfr", "fr");
        countryCodeMapping.put("itit", "it");
        countryCodeMapping.put("enuk", "uk");
        countryCodeMapping.put("enus", "us");
        countryCodeMapping.put("ennz", "nz");
        countryCodeMapping.put("kokr", "kr");
        countryCodeMapping.put("zh-CNcn", "cn");
        countryCodeMapping.put("zh-TWtw", "tw");
        countryCodeMapping.put("zh-TWhk", "hk");
        countryCodeMapping.put("jajp", "jp");
        countryCodeMapping.put("nnno", "no_no");
        countryCodeMapping.put("msmy", "en_my");
        countryCodeMapping.put("zhsg", "en_sg");
        countryCodeMapping.put("urpk", "en_pk");
        countryCodeMapping.put("heil", "iw_il");
        countryCodeMapping.put("itch", "de_ch");
        countryCodeMapping.put("idid", "en_my");

        // Example: en with us gives the key "enus", which maps to "us"; fr with be has no mapping
        // and gives "fr_be".
        String langCountryCombo = newsLanguage + newsCountry;
        if (countryCodeMapping.get(langCountryCombo) != null) ned = countryCodeMapping.get(langCountryCombo);
        else ned = newsLanguage + "_" + newsCountry;

        String newsSuggestUrl = "https://clients1.google.com/complete/search?client=news-cc&hl=" + newsLanguage + "&gl=" + newsCountry + "&ds=n&cp=1&q=";
        String newsSearchUrl = "https://www.google.com/m/search?cf=all&ned=" + ned + "&hl=" + newsLanguage + "&tbs=nws%3A1&q=";

        // Uses the same ned value as the news search URL, so the news home page and the search
        // results name the same edition.
        newsUrl = "https://news.google.com/news/i?edchanged=1&ned=" + ned;

        mEngine = new SearchEngine(context.getString(R.string.google_news) + renderedCountry, "Google News", 9, newsSuggestUrl, newsSearchUrl, R.drawable.google_news_favicon, R.drawable.google_news_logo, true);

        engines.put(9, mEngine);

        // The gl value is upper-cased here, so a country-less locale sends an empty gl.
        mEngine = new SearchEngine("YouTube (" + renderedLanguage + ")", "YouTube", 3,
                "https://suggestqueries.google.com/complete/search?hl=" + language + "&ds=yt&client=firefox&hjson=t&cp=1&q=",
                "https://m.youtube.com/results?&gl=" + country.toUpperCase() + "&hl=" + language + "&q=", R.drawable.youtube_favicon, R.drawable.youtube_logo, true);

        engines.put(3, mEngine);

        // The suggestion field holds a single space, and the search URL uses the market scheme, so
        // https rewriting is turned off for this entry.
        mEngine = new SearchEngine(context.getString(R.string.google_play), "Google Play Store", 15, " ",
                "market://search?q=", R.drawable.google_play_favicon, R.drawable.google_play_logo, false);

        engines.put(15, mEngine);

        // The result URL comes from a localized resource, so each translation can supply its own.
        String weatherResultsUrl = context.getString(R.string.weather_results_url_for_location_id);
        // For the es-US locale, use the es-US variant of the results URL.
        if (Locale.getDefault().equals(new Locale("es", "US"))) {
            // Only the exact es_US locale gets this substitution; other Spanish locales keep the
            // resource text unchanged.
            weatherResultsUrl = weatherResultsUrl.replace("es-ES", "es-US");
        }

        mEngine = new SearchEngine(context.getString(R.string.weather_forecast_search_engine), "Weather Forecast", 7,
                "https://weather.com/api/v1/p/redux-dal",
                weatherResultsUrl, R.drawable.weather_favicon, R.drawable.weather_logo, false);

        engines.put(7, mEngine);

        String yahooCountry = country;

        String yahooLanguage = language;

        String yahooSiteNameSuffix = renderedCountry;
        // Japanese uses a separate suggestion service and result site, and skips all the country
        // handling below.
        if (language.equals("ja")) {
            mEngine = new SearchEngine("Yahoo!" + yahooSiteNameSuffix, "Yahoo!", 2,
                    "https://assist.search.yahooapis.jp/AssistSearchService/V1/webassistSearch" + "?appid=YOUR_YAHOO_APP_ID&output=json&query=",
                    "https://search.yahoo.co.jp/search?&search.x=1&fr=top_ga1_sa&tid=top_ga1_sa&ei=UTF-8&aq=5&p=", R.drawable.yahoo_favicon, R.drawable.yahoo_logo, true);
            engines.put(2, mEngine);
        } else {
            // Converts country codes to the subdomains the rest of this branch uses: gb becomes
            // uk, pt becomes br and bo becomes pe.
            switch (yahooCountry) {
                case "gb":
                    yahooCountry = "uk";
                    break;
                case "pt":
                    yahooCountry = "br";
                    break;
                case "bo":
                    yahooCountry = "pe";
                    break;
            }
            // These checks are independent ifs, but each compares the same language, so at most
            // one of them sets a country.
            if (yahooCountry.length() == 0) {
                if (yahooLanguage.equals("en")) yahooCountry = "us";
                if (yahooLanguage.equals("de")) yahooCountry = "de";
                if (yahooLanguage.equals("fr")) yahooCountry = "fr";
                if (yahooLanguage.equals("it")) yahooCountry = "it";
                if (yahooLanguage.equals("es")) yahooCountry = "es";
                if (yahooLanguage.equals("ru")) yahooCountry = "ru";
            }

            String suggestionsUrl = "https://search.yahoo.com/sugg/gossip/gossip-us-fp/?nresults=10&output=yjsonp&command=";

            // A regional suggestion host is used only for countries in this space-separated list;
            // others keep the default US endpoint set just above.
            if (yahooCountry.length() != 0 && "us ca mx uk es fr de it ar br au nz nl sg tw in id th hk ph vn".contains(yahooCountry)) {
                suggestionsUrl = "https://" + yahooCountry + ".search.yahoo.com/sugg/gossip/gossip-" + yahooCountry + "-ura/?output=yjsonp&appid=fp&command=";
            }

            // Spanish speakers outside mx, es and ar get the Spanish-language suggestion endpoint;
            // because this runs after the regional check, it overrides it.
            if (language.equals("es") && !(yahooCountry.equals("mx") || yahooCountry.equals("es") || yahooCountry.equals("ar"))) {
                suggestionsUrl = "https://espanol.search.yahoo.com/sugg/gossip/gossip-e1-ura/?output=yjsonp&appid=fp&command=";
            }

            // Malaysia's search subdomain is a full word, and this is changed only after the
            // suggestion URL has already been chosen.
            if (yahooCountry.equals("my")) {
                yahooCountry = "malaysia";
            }
            // Korean clears the country so that the search URL below uses the bare host with no
            // regional subdomain.
            if (yahooLanguage.equals("ko")) {
                yahooCountry = "";
            }
            // A non-empty country becomes a subdomain, so uk gives "uk.search.yahoo.com"; an empty
            // one leaves the bare host.
            String searchUrl = "https://" + (yahooCountry.length() > 0 ? (yahooCountry + ".") : yahooCountry) + "search.yahoo.com/search?&fr=yfp-hrmob&ei=UTF-8&p=";

            // Arabic replaces the search URL chosen above, but the suggestion URL stays as it was.
            if (language.equals("ar")) {
                searchUrl = "https://maktoob.search.yahoo.com/search?p=";
            }

            mEngine = new SearchEngine("Yahoo!" + yahooSiteNameSuffix, "Yahoo!", 2, suggestionsUrl, searchUrl, R.drawable.yahoo_favicon, R.drawable.yahoo_logo, true);
            engines.put(2, mEngine);
        }

        mEngine = new SearchEngine("Яндекс", "Yandex", 8,
                "https://suggest.yandex.ru/suggest-ya.cgi?v=3&callback=jsonp&lr=102&yu=&part=",
                "https://yandex.ru/touchsearch?app=my&lr=102&text=", R.drawable.yandex_favicon, R.drawable.yandex_logo, true);

        engines.put(8, mEngine);

        mEngine = new SearchEngine(context.getString(R.string.google_maps), "Google Maps", 16,
                "https://www.google.com/s?tbm=map&fp=1&gs_ri=maps&suggest=p&authuser=0&pf=p&tch=1&ech=3&pb=!2i3&hl="
                        + language + "&gl=" + country + "&q=", "geo:0,0?q=",
                R.drawable.google_maps_favicon, R.drawable.google_maps_logo, false);

        engines.put(16, mEngine);

        mEngine = new SearchEngine("Twitter", "Twitter", 17,
                "https://suggestqueries.google.com/complete/search?output=firefox&hl="
                        + googleLanguage + "&gl=" + country + "&q=", "https://mobile.twitter.com/search?s=typd&q=",
                R.drawable.twitter_favicon, R.drawable.twitter_logo, true);

        engines.put(17, mEngine);

        mEngine = new SearchEngine("DuckDuckGo", "DuckDuckGo", 18,
                "https://ac.duckduckgo.com/ac/?type=list&q=", "https://duckduckgo.com/?q=",
                R.drawable.duckduckgo_favicon, R.drawable.duckduckgo_logo, true);

        engines.put(18, mEngine);

        // The three Korean engines are created only for Korean, which matches the ids that
        // loadOrder puts in front for that language.
        if (language.equals("ko")) {
            mEngine = new SearchEngine("네이버 (Naver)", "Naver", 12,
                    "https://ac.search.naver.com/nx/ac?_callback=window.__jindo2_callback._9451&st=100&r_format=json&t_koreng=1&q_enc=UTF-8&r_enc=UTF-8&r_unicode=0&r_escape=1&frm=nv&q=",
                    "https://m.search.naver.com/search.naver?where=m&sm=mtp_sug.idx&query=", R.drawable.naver_favicon, R.drawable.naver_logo, true);

            engines.put(12, mEngine);

            mEngine = new SearchEngine("다음 (Daum)", "Daum", 14,
                    "https://suggest.search.daum.net/sushi/pc/get?&htype=position&q=",
                    "https://m.search.daum.net/search?w=tot&nil_mtopsearch=suggest&q=", R.drawable.daum_favicon, R.drawable.daum_logo, true);

            engines.put(14, mEngine);

            mEngine = new SearchEngine("네이트 (Nate)", "Nate", 13,
                    "https://suggest.search.daum.net/sushi/pc/get?htype=position&callback=jsonp_1xfe98j46uwxkdu&q=",
                    "https://search.daum.net/nate?w=tot&thr=mnms&q=", R.drawable.nate_favicon, R.drawable.nate_logo, true);

            engines.put(13, mEngine);
        }

        // Runs after the built-in engines, so the custom entry is current before loadOrder may
        // insert -1 into the order.
        addCustomEngine(context);
        // Every URL above was just built with https, so the flag is reset to match before
        // loadOrder calls updateHttps, which turns them to http only if the preference says so.
        httpsEnabled = true;
        loadOrder();
    }

    /**
     * Brings URL schemes in line with the "enableHttps" preference for every id in engineOrder
     * whose engine supports https, and does nothing if the preference matches the current state.
     */
    public static void updateHttps() {
        boolean httpsPref = prefs.getBoolean("enableHttps", true);
        // The early return keeps the string replacements from running on every loadOrder call when
        // nothing changed.
        if (httpsEnabled == httpsPref) return;

        QSApplication.logMessage("Enable https option changed to: " + httpsPref);
        for (int engineId : engineOrder) {
            SearchEngine engine = engines.get(engineId);
            // Engines flagged as not supporting https keep their URLs, which protects the custom,
            // Play, weather and Maps entries.
            if (engine.supportsHttps) {
                engine.suggestUrl = httpsPref ? engine.suggestUrl.replace("http://", "https://") : engine.suggestUrl.replace("https://", "http://");
                engine.searchUrl = httpsPref ? engine.searchUrl.replace("http://", "https://") : engine.searchUrl.replace("https://", "http://");
            }
        }
        // Updated after the loop, so the next call compares against the scheme the URLs now use.
        httpsEnabled = httpsPref;
    }

    /**
     * Sets the markup tags that SearchEngineHints wraps around highlighted text, using the chosen
     * accent colour; Korean, Japanese, Chinese and Hebrew get colour only, other languages get
     * colour plus bold.
     */
    public static void applyHighlightFormat(Context c) {

        // The mask drops the alpha byte and %06X pads to six hex digits, so an accent of
        // 0xFF112233 becomes "#112233".
        String color = String.format("#%06X", (0xFFFFFF & prefs.getInt("chooseAccentColorPref", ContextCompat.getColor(c, R.color.accent_vivid_green))));

        // Requires a code of at least two characters before the substring search in the
        // space-separated list.
        if (SearchEngineManager.language.length() > 1 && "ko ja zh he".contains(SearchEngineManager.language)) {
            SearchEngineHints.openTag = "<font color='" + color + "'>";
            SearchEngineHints.closeTag = "</font>";
        } else {
            SearchEngineHints.openTag = "<font color='" + color + "'><b>";
            SearchEngineHints.closeTag = "</b></font>";
        }

    }

    /**
     * One engine entry; the name, icons and id are fixed, while both URLs can change. Most URLs
     * end with an open query parameter such as "q=".
     */
    public static final class SearchEngine {
        public final String name;
        public final String sourceName;
        public final int id;
        public final int faviconRes;
        public final int logoRes;
        public final boolean supportsHttps;
        /**
         * Not final, because updateHttps rewrites the scheme of both URLs in place when the https
         * preference changes.
         */
        public String suggestUrl;
        public String searchUrl;

        public SearchEngine(String name, String sourceName, int id, String suggestUrl, String searchUrl,
                     int faviconRes, int logoRes, boolean supportsHttps) {
            this.name = name;
            this.sourceName = sourceName;
            this.id = id;
            this.suggestUrl = suggestUrl;
            this.searchUrl = searchUrl;
            this.faviconRes = faviconRes;
            this.logoRes = logoRes;
            this.supportsHttps = supportsHttps;
        }
    }
}
