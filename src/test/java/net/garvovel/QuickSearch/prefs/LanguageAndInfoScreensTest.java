/*
 * Covers the language chooser, the licence and privacy policy pages, and the feedback dialog, each
 * reached from the main screen or the settings. Because the statics outlive the application, each
 * test resets them first, and the JVM default locale and the custom locale are put back after it.
 * The language tests check the stored list position, the custom locale and the restart of the
 * search screen. The info tests follow the started intents into the licence list and the web
 * pages. The feedback tests detect a report by searching the log under the FirebaseCrashlytics
 * tag.
 */
package net.garvovel.QuickSearch.prefs;

import static net.garvovel.QuickSearch.prefs.SettingsTest.dialog;
import static net.garvovel.QuickSearch.prefs.SettingsTest.idle;
import static net.garvovel.QuickSearch.prefs.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;
import search.SearchEngineManager;

/** Language chooser, licences and privacy policy, feedback. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndInfoScreensTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Captured when the test instance is created so restoreLocale can put the JVM default back
     * after a test changes it.
     */
    private final Locale systemLocale = Locale.getDefault();

    @Before
    public void freshProcess() {
        // This static flag is set before each test instead of being carried over from an earlier
        // one.
        QuickSearchActivity.freshlyStarted = true;
        SearchEngineManager.prefs = prefs; // statics outlive the test's application
        SearchEngineManager.loadOrder();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
        QSApplication.customLocale = null;
    }

    private PreferencesActivity settings() {
        // Settings opened with "MainUIisInUse" set to true, the same way the engine tests open
        // them.
        return Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra("MainUIisInUse", true)).setup().get();
    }

    private static PreferencesActivity.PreferencesFragment screen(PreferencesActivity activity) {
        return (PreferencesActivity.PreferencesFragment) activity.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT");
    }

    @Test
    public void chosenLanguageIsStoredAndTheSearchScreenRestartsInIt() {
        QuickSearchActivity main = Robolectric.buildActivity(QuickSearchActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_change_locale);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        LocaleChooserActivity chooser = Robolectric.buildActivity(LocaleChooserActivity.class, open).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // Row 0 is the entry that follows the system setting.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(chooser.getString(R.string.use_system_setting)));
        // The French row is found from its index in the locale code array, so the list rows follow
        // that array's order.
        int french = java.util.Arrays.asList(chooser.getResources().getStringArray(R.array.locale_code_list)).indexOf("fr");
        list.performItemClick(null, french, french);

        assertEquals(french, prefs.getInt("customLocaleListPosition", 0));
        assertEquals(new Locale("fr", ""), QSApplication.customLocale);
        chooser.finish();
        // The chooser's result code is the chosen list position.
        assertEquals(french, shadowOf(chooser).getResultCode());
        // Handing the result back makes the main screen finish and start itself again.
        shadowOf(main).receiveResult(open, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertTrue(main.isFinishing()); // restarted
        assertEquals(QuickSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The engine manager switches to the new language as well.
        assertEquals("fr", SearchEngineManager.language);
        QuickSearchActivity restarted = Robolectric.buildActivity(QuickSearchActivity.class).setup().get();
        assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void systemSettingRowKeepsAThreeLetterLanguageAndItsCountry() {
        ((QSApplication) RuntimeEnvironment.getApplication()).currentLocale = new Locale("fil", "PH");
        prefs.edit().putInt("customLocaleListPosition", 3).commit();
        LocaleChooserActivity chooser = Robolectric.buildActivity(LocaleChooserActivity.class).setup().get();
        ((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals(0, prefs.getInt("customLocaleListPosition", 3));
        // Choosing the system row stores position 0 and keeps both the language and the country of
        // the current locale.
        assertEquals(new Locale("fil", "PH"), QSApplication.customLocale);
    }

    @Test
    public void licencesAndPrivacyPolicyOpenFromTheSettings() {
        PreferencesActivity settings = settings();
        tap(screen(settings), "openSourceLicenses");
        LicencesListActivity licences = Robolectric.buildActivity(LicencesListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        LicencesListActivity.LicensesListFragment list = (LicencesListActivity.LicensesListFragment) licences.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT3");
        // The licence list must not be empty. Its first entry opens PrivacyPolicyActivity showing
        // the Apache License text.
        assertTrue(list.getPreferenceScreen().getPreferenceCount() > 0);
        list.getPreferenceScreen().getPreference(0).performClick();
        PrivacyPolicyActivity licence = Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(licences).getNextStartedActivity()).setup().get();
        assertEquals("Apache License 2.0", licence.getSupportActionBar().getTitle());
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0.txt", shadowOf((WebView) licence.findViewById(R.id.webview)).getLastLoadedUrl());

        tap(screen(settings), "privacyPolicy");
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView web = policy.findViewById(R.id.webview);
        String url = policy.getString(R.string.privacy_policy_url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Returning true for a link elsewhere keeps that page out of the WebView. The policy URL
        // with an anchor added returns false, so it loads in place.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/tracker"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, url + "#section"));
    }

    /**
     * Opens the feedback dialog through the "dialogSF" tag, types the text, confirms it, and idles
     * so that any report and toast are produced.
     */
    private AlertDialog feedbackDialog(PreferencesActivity settings, String text) {
        tap(screen(settings), "sendFeedbackToDeveloper");
        AlertDialog dialog = (AlertDialog) dialog(settings, "dialogSF");
        ((EditText) dialog.findViewById(R.id.scrolling_edittext)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * A report counts only if it contains the current default locale in brackets followed by the
     * text. Both the log message and the attached throwable's stack trace are searched.
     */
    private static boolean reported(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            if ((item.msg + Log.getStackTraceString(item.throwable)).contains("User feedback: [" + Locale.getDefault() + "] " + text)) return true;
        }
        return false;
    }

    @Test
    public void goodFeedbackGoesToTheReporterAndTheDialogCloses() {
        PreferencesActivity settings = settings();
        // The reported text must be trimmed at both ends, including the trailing no-break space.
        AlertDialog dialog = feedbackDialog(settings, "  The search bar works very well, thanks \u00A0");
        assertFalse(dialog.isShowing());
        assertTrue(reported("The search bar works very well, thanks"));
        assertEquals(settings.getString(R.string.feedback_comments_sent_thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spamShortAndEmptyFeedbackIsNotSent() {
        PreferencesActivity settings = settings();
        feedbackDialog(settings, "Greatappgreatappgreatapp best");  // at most one space in its first 22 letters
        feedbackDialog(settings, "Nice one");                       // 10 letters or fewer
        assertFalse(reported("Greatapp") || reported("Nice one"));
        assertEquals(2, ShadowToast.shownToastCount());             // both still get the thanks
        // Blank input shows no toast at all, so the count stays at 2.
        feedbackDialog(settings, "   ");
        assertEquals(2, ShadowToast.shownToastCount());
        // No logged throwable's message may begin with "User feedback", which shows that none of
        // the three inputs was reported.
        assertNull(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().filter(i -> i.throwable != null && String.valueOf(i.throwable.getMessage()).startsWith("User feedback")).findAny().orElse(null));
    }
}
