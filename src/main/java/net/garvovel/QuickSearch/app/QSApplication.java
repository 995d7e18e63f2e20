/*
 * Process-wide startup and configuration handling. onCreate records device facts as Crashlytics
 * keys (RAM, VM heap, launch time, locale) and starts an ANR watchdog. It then sets up analytics,
 * fills static flags, applies the user's chosen locale, repairs a stored search-engine order
 * string, and initializes search engines and widgets. The static fields customLocale, isTablet,
 * isPhone and hasPermanentMenuKey are written here for other classes; BaseAppCompatActivity, for
 * one, reads customLocale when attaching contexts. onConfigurationChanged reapplies the custom
 * locale and rebuilds engines and widgets when the configuration's locale differs from the cached
 * currentLocale. That comparison dereferences currentLocale, which onCreate sets first.
 */
package net.garvovel.QuickSearch.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceManager;

import analytics.Analytics;

import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearch.widget.SearchWidgetUpdater;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import search.SearchEngineManager;

import com.google.android.gms.security.ProviderInstaller;

import utils.DeviceCompatChecks;

public class QSApplication extends Application {
  /**
   * Set from R.bool.isTablet in onCreate; isPhone is always its negation.
   */
  public static boolean isTablet;
  public static boolean isPhone;

  // Custom locale chosen by the user, or null if none is set
  public static Locale customLocale;
  /**
   * Instance field holding the last locale seen, compared on each configuration change.
   */
  public Locale currentLocale;

  public static boolean hasPermanentMenuKey;

  /**
   * Uses system display metrics, not an activity's, and rounds; for example, 10 dp at density 2.0
   * gives 20 px.
   */
  public static int dpToPx(final float dp) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
  }

  public static float pxToDp(final float px) {
    // Inverse of dpToPx without rounding: densityDpi/160 is the scale, so at 480 dpi the factor is
    // 3 and 30 px gives 10 dp.
    return px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
  }

  // Append a timestamped message to the error report log on its background worker
  public static void logMessage(String logMessage) {
    FirebaseCrashlytics.getInstance().log(logMessage);
  }

  // Applies the locale stored at "customLocaleListPosition", if any
  public final void applyCustomLocaleIfNecessary(Configuration config) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // A missing key reads as 0, the same as an explicit "no custom locale" position.
    final int lastChosenLocaleListPosition = sharedPreferences.getInt("customLocaleListPosition", 0);

    if (lastChosenLocaleListPosition > 0) {
      // If this returns null, or the configuration already uses the locale, nothing is changed and
      // customLocale keeps its previous value.
      final Locale newCustomLocale = LocaleChooserActivity.LocaleListFragment.LocaleUtils.getLocale(this, lastChosenLocaleListPosition);

      // Apply the new custom locale
      if (newCustomLocale != null && !config.locale.equals(newCustomLocale)) {
        // Also changes the JVM default, so Locale.getDefault() returns the custom locale from here
        // on.
        Locale.setDefault(newCustomLocale);
        customLocale = newCustomLocale;

        // A copy leaves the caller's configuration untouched; layout direction follows the locale,
        // for example right-to-left for Arabic.
        final Configuration newConfig = new Configuration(config);
        newConfig.locale = newCustomLocale;
        newConfig.setLayoutDirection(newCustomLocale);

        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
      }
    } else {
      customLocale = null;
    }

    logMessage("QSApplication.applyCustomLocaleIfNecessary(), lastChosenLocaleListPosition = " + lastChosenLocaleListPosition + ". Custom locale = " + customLocale);
  }

  @Override
  public final void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);

    logMessage("QSApplication.onConfigurationChanged()");

    // Swapped before applyCustomLocaleIfNecessary runs, so the comparison below is between the
    // previous and the incoming configuration locale.
    final Locale oldLocale = currentLocale;
    currentLocale = config.locale;

    applyCustomLocaleIfNecessary(config);

    // Only a locale change triggers the rebuild; a rotation with the same locale skips it.
    if (!currentLocale.equals(oldLocale)) {
      Analytics.logEvent("System_Language_Changed", "Old = " + oldLocale + ", New = " + currentLocale);

      // Reinitialise search engines and widgets for the new locale
      SearchEngineManager.initialize(this);
      SearchWidgetUpdater.updateWidgets(this);
    }
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    // Request device to update its security provider on older system; a failure is reported below
    Exception providerInstallError;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // Both Play services exceptions are caught, so startup continues when the provider cannot
        // be installed.
        ProviderInstaller.installIfNeeded(this);
        providerInstallError = null;
      } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        providerInstallError = e;
      }
    } else {
      providerInstallError = null;
    }

    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    // totalMem is in bytes, so dividing by 1024 gives KB, stored statically in DeviceCompatChecks.
    DeviceCompatChecks.totalRamKb = memoryInfo.totalMem / 1024L;
    double totalRamKb = DeviceCompatChecks.totalRamKb;
    double totalRamMb = totalRamKb / 1024.0;
    // 1.048576E06 is 1024 squared and 1.073741824E09 is 1024 cubed, so each unit is a further
    // factor of 1024 from KB.
    double totalRamGb = totalRamKb / 1.048576E06;
    double totalRamTb = totalRamKb / 1.073741824E09;
    // Picks the largest unit whose value exceeds 1; for example, 3,145,728 KB is 3,072 MB and 3.00
    // GB, so "3.00 GB" is stored. Locale.US fixes the separators.
    crashlytics.setCustomKey("Total RAM of device",
      totalRamTb > 1.0 ? String.format(Locale.US, "%,.2f TB", totalRamTb)
      : totalRamGb > 1.0 ? String.format(Locale.US, "%,.2f GB", totalRamGb)
      : totalRamMb > 1.0 ? String.format(Locale.US, "%,.2f MB", totalRamMb)
      : String.format(Locale.US, "%,d KB", DeviceCompatChecks.totalRamKb));

    // maxMemory is the heap limit in bytes; integer division by 1048576 truncates to whole MB.
    DeviceCompatChecks.vmMemoryMb = Runtime.getRuntime().maxMemory() / 1048576L;
    crashlytics.setCustomKey("VM Memory for app", DeviceCompatChecks.vmMemoryMb + " MB");

    // Locale.ENGLISH keeps month names in English whatever the device or custom locale.
    String appLaunchTime = new SimpleDateFormat("d MMMM yyyy, HH:mm:ss z", Locale.ENGLISH)
      .format(System.currentTimeMillis());
    crashlytics.setCustomKey("App launch", appLaunchTime);
    logMessage("App launch: " + appLaunchTime);

    if (providerInstallError != null) {
      FirebaseCrashlytics.getInstance().recordException(providerInstallError);
    }

    // Watch for main thread ANRs
    ANRWatchDog anrWatchDog = new ANRWatchDog()
      .setReportMainThreadOnly()
      .setANRListener(new AnrListener());
    // The watchdog runs on its own thread, and only main-thread ANRs are passed to AnrListener.
    anrWatchDog.start();

    // Set up Firebase Analytics once
    if (Analytics.firebaseAnalytics == null) {
      Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
      Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    // Cache initial locale to detect system language setting changes
    currentLocale = Locale.getDefault();

    // True when the device has a hardware menu key.
    hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

    isTablet = getResources().getBoolean(R.bool.isTablet);
    isPhone = !isTablet;

    // Set custom locale, if user has chosen one
    applyCustomLocaleIfNecessary(getBaseContext().getResources().getConfiguration());
    // For example, "de_DE (custom)" when a custom locale is active, otherwise the cached system
    // locale.
    crashlytics.setCustomKey("App locale", (customLocale != null ? customLocale.toString() + " (custom)" : currentLocale.toString()));

    // If necessary, clean up corrupted SharedPreferences file
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // "..", the default for a missing key, matches neither repair pattern below.
    final String originalSearchEnginePrefsString = sharedPreferences.getString("reorderedSearchEngines", "..");

    // Rewrites elements saved as typed wrappers into plain numbers, for example
    // ...[{"@type":"int","value":3},{"@type":"int","value":7}]} becomes ...[3,7]}. The middle
    // separators must be replaced first, because the next pattern is a substring of theirs and
    // would leave "},3" behind.
    if (originalSearchEnginePrefsString.contains("{\"@type\":\"int\",\"value\":") && originalSearchEnginePrefsString.matches(".*\\d.*")) {
      String fixedSearchEnginesPrefsString = originalSearchEnginePrefsString;
      fixedSearchEnginesPrefsString = fixedSearchEnginesPrefsString.replace("},{\"@type\":\"int\",\"value\":", ",");
      fixedSearchEnginesPrefsString = fixedSearchEnginesPrefsString.replace("{\"@type\":\"int\",\"value\":", ""); // Catch the very first element because there won't be a comma before it
      fixedSearchEnginesPrefsString = fixedSearchEnginesPrefsString.replace("}]}", "]}"); // Catch the very last element because there won't be a comma after it

      sharedPreferences.edit().putString("reorderedSearchEngines", fixedSearchEnginesPrefsString).apply();
    } else if (originalSearchEnginePrefsString.contains("{\"@type\":\"int\"},")) {
      final String fixedSearchEnginesPrefsString = "..";
      sharedPreferences.edit().putString("reorderedSearchEngines", fixedSearchEnginesPrefsString).apply();
    }

    // Initialize the search engine manager
    SearchEngineManager.initialize(this);
    // Widgets are refreshed after engines are initialized, the same order as in
    // onConfigurationChanged.
    SearchWidgetUpdater.updateWidgets(this);
  }
}
