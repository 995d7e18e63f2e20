/*
 * Application subclass that, at startup, records device traits in static flags (hardware menu key,
 * natural landscape orientation, tablet size) and applies a locale chosen in preferences,
 * reapplying it on each configuration change. It also owns a single lazily built Apache HTTP
 * client shared across threads. getHttpClient and shutdownHttpClient are synchronized on this
 * instance, so building and tearing down the client do not interleave. setUserAgentMode swaps the
 * client's user agent between a browser-style string and a copy with the words Android and Mobile
 * removed. Low memory or termination starts a background ConnectionCleanupTask.
 */
package net.garvovel.QuickSearch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.Locale;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ApplicationHandle extends Application {
    public static boolean hasMenuKey;
    /**
     * True only after setUserAgentMode(true) has run, which builds the client first, so httpParams
     * is non-null whenever this is true; shutdownHttpClient resets it to false.
     */
    private boolean useAlternateUserAgent;
    public static boolean isNaturallyLandscape;
    public static boolean isTablet;
    private static String defaultUserAgent;
    private static String alternateUserAgent;
    private HttpParams httpParams;
    private HttpClient httpClient;
    /**
     * System locale as last reported, before any custom locale replaces it; LocaleChooserActivity
     * reads it to label its use system setting entry.
     */
    private Locale locale;

    @Override
    public void onCreate() {
        super.onCreate();

        // Captured before applyCustomLocale can change the process-wide default at the end of
        // onCreate, so it keeps the system choice.
        locale = Locale.getDefault();

        // determine whether device has permanent hardware menu key or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
            hasMenuKey = false;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        else
            hasMenuKey = true;

        // determine which UI mode to choose depending on screen orientation and device type
        int uiMode = -1;
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getOrientation();
        // A rotation of 0 or 180 with a landscape configuration, or 90 or 270 with a portrait one,
        // means the display's unrotated shape is landscape.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            uiMode = Configuration.ORIENTATION_LANDSCAPE;
            isNaturallyLandscape = true;
        } else {
            uiMode = Configuration.ORIENTATION_PORTRAIT;
        }
        // Before Honeycomb this natural-landscape test alone decides isTablet; from Honeycomb on,
        // the size checks below overwrite it.
        if (uiMode == Configuration.ORIENTATION_LANDSCAPE) {
            isTablet = true;
        } else {
            isTablet = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            isTablet = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
            if (!isTablet) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                // Physical size is pixels over dots per inch. For example, 1280x800 at 213 dpi on
                // both axes gives about 6.01 by 3.76 inches and a diagonal near 7.09, inside the 6
                // to 8 inch band, so it counts as a tablet.
                float widthInches = metrics.widthPixels / metrics.xdpi;
                float heightInches = metrics.heightPixels / metrics.ydpi;
                double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
                if (diagonalInches >= 6 && diagonalInches <= 8)
                    isTablet = true;
                else
                    isTablet = false;
            }
        }

        // set custom locale during startup
        applyCustomLocale(getBaseContext().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stored before applyCustomLocale rewrites newConfig.locale, so getLocale keeps reporting
        // the system locale rather than the custom one.
        locale = newConfig.locale;

        applyCustomLocale(newConfig);
    }

    /**
     * Apply the selected custom locale
     *
     * @param newConfig Configuration object
     */
    private void applyCustomLocale(Configuration newConfig) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Position 0, also the default, is the use system setting entry in LocaleChooserActivity,
        // so nothing is overridden.
        int customLocaleListPosition = prefs.getInt("customLocaleListPosition", 0);
        if (customLocaleListPosition > 0) {
            Locale selectedLocale = LocaleChooserActivity.getCustomLocale(this, customLocaleListPosition);
            // The equality check skips updateConfiguration when the locale already matches; note
            // that the passed Configuration is modified in place.
            if (selectedLocale != null && !newConfig.locale.equals(selectedLocale)) {
                newConfig.locale = selectedLocale;
                Locale.setDefault(selectedLocale);
                getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }

    /**
     * Creates a new thread safe http client or returns current if it's not null
     *
     * @return a thread safe http client
     */
    public final synchronized HttpClient getHttpClient() {

        // Built once and reused until shutdownHttpClient clears it; synchronized so two threads
        // cannot each build a client.
        if (httpClient == null) {

            // settings
            httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1); // source encoding
            HttpProtocolParams.setUseExpectContinue(httpParams, true);

            // User-Agent
            final String lang = Locale.getDefault().toString().toLowerCase().replace('_', '-');
            defaultUserAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + lang + "; " + Build.MODEL + " Build/" + Build.ID + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
            // Removes every occurrence of Android and Mobile, including any inside the model name,
            // and leaves the surrounding spaces as they are.
            alternateUserAgent = defaultUserAgent.replace("Android", "").replace("Mobile", "");
            HttpProtocolParams.setUserAgent(httpParams, defaultUserAgent); // set user agent to "Android Mobile"

            // registering schemes
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets several threads run requests on the one client at once.
            final ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            // getting client
            httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
        }

        return httpClient;
    }

    /**
     * Set the http client useragent based on passed value
     *
     * @param value If equals to true use alternate useragent, otherwise use the default one.
     */
    public final void setUserAgentMode(boolean value) {

        // Enabling the alternate agent builds the client first, so httpParams and both agent
        // strings exist. Disabling needs no build, because the flag can only be true after one.
        if (value) getHttpClient();

        // Only a change of mode writes the parameter, so repeated calls with the same value do
        // nothing.
        if (useAlternateUserAgent != value) {
            HttpProtocolParams.setUserAgent(httpParams, value ? alternateUserAgent : defaultUserAgent);
            useAlternateUserAgent = value;
        }
    }

    public final Locale getLocale() {
        return locale;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseResources();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseResources();
    }

    /* Stop the HTTP client & free up resources utilized by it on a separate thread */
    public final void releaseResources() {
        new Thread(new ConnectionCleanupTask(this)).start();
    }

    /**
     * Shuting down the HTTP client. This must be done in a separate thread.
     */
    final synchronized void shutdownHttpClient() {

        // Clearing the flag keeps it in step with the next client, which getHttpClient builds with
        // the default agent.
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
            useAlternateUserAgent = false;
        }
    }
}
