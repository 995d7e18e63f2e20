/*
 * Opens the custom search engine screen from the settings and works through its preferences. The
 * engine is enabled, given a results URL from the examples popup, a suggestion source, a name and
 * a position, and it then appears in SearchEngineManager's order once the screen pauses.
 * openFromSettings resets the static engine state before each test and keeps the controller so
 * that a test can pause the activity. Another test computes where each position rule places the
 * engine. A third feeds the logo picker a non-image and two pictures, checking the trimmed, scaled
 * and padded file that is saved, and then deletes it.
 */
package net.garvovel.QuickSearch.prefs;

import static net.garvovel.QuickSearch.prefs.SettingsTest.dialog;
import static net.garvovel.QuickSearch.prefs.SettingsTest.idle;
import static net.garvovel.QuickSearch.prefs.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import alronex.EngineExamplesDialogFragment;
import net.garvovel.QuickSearch.R;
import search.SearchEngineManager;

/** The custom search engine screen, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomSearchEngineTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<PrefsCustomSearchEngineActivity> controller;
    private PrefsCustomSearchEngineActivity activity;
    private PrefsCustomSearchEngineActivity.SearchEnginePrefsFragment screen;

    @Before
    public void openFromSettings() {
        SearchEngineManager.prefs = prefs; // statics outlive the test's application
        SearchEngineManager.loadOrder();
        // A static that is cleared for the same reason as the line above, so that no path from an
        // earlier test is reused.
        BitmapIoUtils.filesDirPath = null;
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra("MainUIisInUse", true)).setup().get();
        tap((PreferencesActivity.PreferencesFragment) settings.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT"), "addCustomSearchEngine");
        // Builds the engine screen from the intent the settings tap started. The controller is
        // kept so a test can pause the screen later.
        controller = Robolectric.buildActivity(PrefsCustomSearchEngineActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        activity = controller.get();
        screen = (PrefsCustomSearchEngineActivity.SearchEnginePrefsFragment) activity.getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT2");
    }

    /**
     * Finds the preference dialog by its fragment tag, types into its standard edit field,
     * confirms it, and idles so that the value is saved.
     */
    private void typeAndConfirm(String tag, String text) {
        AlertDialog dialog = (AlertDialog) dialog(activity, tag);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void engineIsSetUpAndAppearsAtItsPositionOnLeaving() {
        tap(screen, "enableCustomSearchEngine");
        assertTrue(prefs.getBoolean("enableCustomSearchEngine", false));
        assertEquals(activity.getString(R.string.enabled), screen.enablePref.getSummary().toString());

        // results URL from the examples popup
        tap(screen, "customSearchEngineWebResultsURL");
        AlertDialog urlDialog = (AlertDialog) dialog(activity, "CustomEditTextPrefDialog-WebResults");
        urlDialog.findViewById(R.id.use_example_from_button).performClick();
        // The examples fragment is registered under the same tag as the URL dialog it belongs to.
        EngineExamplesDialogFragment examples = (EngineExamplesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomEditTextPrefDialog-WebResults");
        assertTrue(examples.examplesPopup.isShowing());
        // Item 1 of the popup is the second engine in engineOrder, and its search URL is copied
        // into the URL field.
        examples.examplesPopup.performItemClick(1);
        String exampleUrl = SearchEngineManager.engines.get(SearchEngineManager.engineOrder.get(1)).searchUrl;
        assertEquals(exampleUrl, examples.urlField.getText().toString());
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(exampleUrl, prefs.getString("customSearchEngineWebResultsURL", null));

        // suggestion source: display name and virtual id are saved
        tap(screen, "customSearchEngineSuggestionsURL");
        AlertDialog sourceDialog = (AlertDialog) dialog(activity, "CustomListPrefDialog-Suggestions");
        // List position 1 saves the first engine in engineOrder, so position 0 holds some other
        // entry.
        sourceDialog.getListView().performItemClick(null, 1, 1);
        idle();
        int sourceId = SearchEngineManager.engineOrder.get(0);
        assertEquals(SearchEngineManager.getName(sourceId), prefs.getString("customSearchEngineSuggestionsURLDisplayName", null));
        // -2 is used as the default so that a missing value cannot pass as a saved id.
        assertEquals(sourceId, prefs.getInt("customSearchEngineVirtualID", -2));

        tap(screen, "customSearchEngineName");
        typeAndConfirm("androidx.preference.PreferenceFragment.DIALOG", "My Site");
        tap(screen, "customSearchEnginePositionInList");
        ((AlertDialog) dialog(activity, "androidx.preference.PreferenceFragment.DIALOG")).getListView().performItemClick(null, 2, 2);
        idle();

        controller.pause(); // leaving the screen
        // The custom engine has id -1. After the pause it is at the end of the order and carries
        // the chosen name and URL.
        assertEquals(-1, (int) SearchEngineManager.engineOrder.get(SearchEngineManager.engineOrder.size() - 1));
        assertEquals("My Site", SearchEngineManager.engines.get(-1).name);
        assertEquals(exampleUrl, SearchEngineManager.engines.get(-1).searchUrl);
    }

    @Test
    public void positionRulePlacesTheEngineAtBeginningMiddleOrEnd() {
        // The saved reordering is cleared so that only the position rule decides where the engine
        // goes.
        prefs.edit().putBoolean("enableCustomSearchEngine", true).putString("reorderedSearchEngines", null).commit();
        for (String position : new String[] {"beginning", "middle", "end"}) {
            prefs.edit().putString("customSearchEnginePositionInList", position).commit();
            SearchEngineManager.loadOrder();
            int others = SearchEngineManager.allEngineIds.size() - 1;
            // The other engines are every id except -1. "middle" uses integer division, so with 7
            // other engines the custom one should sit at index 3.
            int expected = position.equals("beginning") ? 0 : position.equals("middle") ? others / 2 : others;
            assertEquals(position, expected, SearchEngineManager.allEngineIds.indexOf(-1));
        }
    }

    @Test
    public void logoIsTrimmedScaledSavedAndCanBeDeleted() throws Exception {
        // a file that is no image only gets the error toast
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        tap(screen, "chooseWebsiteLogo");
        Intent pickText = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result that cannot be decoded as an image shows the loading error and leaves the logo
        // flag off.
        shadowOf(activity).receiveResult(pickText, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("customWebsiteLogoUsed", false));

        // a picture drawn only in its top row is trimmed to that row
        Bitmap topRow = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        topRow.eraseColor(Color.TRANSPARENT);
        // Only row 0 is opaque, so trimming reduces the picture to a 100 by 1 strip.
        for (int x = 0; x < 100; x++) topRow.setPixel(x, 0, Color.BLUE);
        File rowFile = new File(activity.getCacheDir(), "row.png");
        try (FileOutputStream out = new FileOutputStream(rowFile)) {
            topRow.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(screen, "chooseWebsiteLogo");
        Intent pickRow = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pickRow, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rowFile)));
        Bitmap savedRow = BitmapIoUtils.decodeFile(new File(activity.getFilesDir(), "WebsiteLogoImage.png").getPath());
        assertEquals(290 + 40, savedRow.getWidth()); // 100x1 scaled to 290x3, 20 px margin
        assertEquals(3 + 40, savedRow.getHeight());

        // a 600x300 red block inside a transparent 1000x500 picture
        Bitmap picture = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.TRANSPARENT);
        // Fills x 200 to 799 and y 100 to 399, a 600 by 300 block. Trimming must cut the picture
        // down to exactly this block.
        for (int x = 200; x < 800; x++) for (int y = 100; y < 400; y++) picture.setPixel(x, y, Color.RED);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        tap(screen, "chooseWebsiteLogo");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The logo is chosen through an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        File logo = new File(activity.getFilesDir(), "WebsiteLogoImage.png");
        Bitmap saved = BitmapIoUtils.decodeFile(logo.getPath());
        assertNotNull(saved);
        assertEquals(290 + 40, saved.getWidth()); // trimmed to 600x300, scaled to 290x145, 20 px margin
        assertEquals(145 + 40, saved.getHeight());
        // The point (165, 92) is the middle of the logo: 20 + 290/2 = 165 and 20 + 145/2 ≈ 92. It
        // must be red.
        assertEquals(Color.RED, saved.getPixel(165, 92));
        // The point (5, 5) lies inside the 20 px margin, which stays transparent.
        assertEquals(Color.TRANSPARENT, saved.getPixel(5, 5));
        assertTrue(prefs.getBoolean("customWebsiteLogoUsed", false));

        tap(screen, "imagePreview");
        // The delete button in the preview dialog removes the saved file and turns the logo flag
        // off. The flag's default here is true, so only a stored false passes.
        dialog(activity, "dialogCD").findViewById(R.id.delete_image).performClick();
        idle();
        assertFalse(logo.exists());
        assertFalse(prefs.getBoolean("customWebsiteLogoUsed", true));
    }
}
