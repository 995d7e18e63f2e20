/*
 * Drives the search widget and the strip widget the way Android does in Robolectric: a widget id
 * is bound in the shadow AppWidgetManager, a broadcast goes to the provider's onReceive, and the
 * main looper is idled so posted work runs. Then the views the shadow inflated for that id are
 * read or clicked. Clicks yield the started activity intent, which some tests feed into
 * Robolectric-built activities. A process restart is imitated by nulling static state and calling
 * SearchEngineManager.initialize, so only what was written to files or preferences survives. setUp
 * must reset that static state first, because it carries over between tests in one sandbox.
 */
package net.garvovel.QuickSearch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.prefs.BitmapIoUtils;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;

import app.searchui.QuickSearchFragment;

import search.SearchEngineHints;
import search.SearchEngineManager;

/** The home-screen widgets, driven by the broadcasts and taps Android delivers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AppWidgetManager manager;
    /**
     * Robolectric's shadow binds widget ids without a launcher host, and getViewFor returns the
     * view it inflated for an id.
     */
    private ShadowAppWidgetManager shadowManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        shadowManager = shadowOf(manager);
        // Static state outlives a test inside Robolectric's sandbox: start each test as a fresh process
        WidgetStateManager.widgetEngineIds = new HashMap<>();
        // The scheduled-save flag is static like the map, so it is reset with it.
        WidgetStateManager.saveScheduled = false;
        // Null rather than empty, so the strip receiver starts with nothing in memory, as it would
        // in a new process.
        WidgetStripBroadcastReceiver.stripStates = null;
        // Engine order is read from the default preferences, so the handle is pointed at this
        // test's application before loadOrder runs.
        SearchEngineManager.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SearchEngineManager.loadOrder();
        // Cleared so a directory path from an earlier test's application is not reused.
        BitmapIoUtils.filesDirPath = null;
    }

    /** Binds a widget to the provider and delivers the broadcast the launcher's host would send. */
    private int addWidget(int id, AppWidgetProvider provider, String action) {
        // Binding first matters: without it the shadow has no provider for the id and getViewFor
        // has nothing to return.
        shadowManager.bindAppWidgetId(id, new ComponentName(app, provider.getClass()));
        send(id, provider, action);
        return id;
    }

    /** Android hands a manifest receiver each broadcast through onReceive. */
    private void send(int id, AppWidgetProvider provider, String action) {
        // Both extras are set because update and delete broadcasts read the id array, while other
        // widget actions read the single id.
        deliver(provider, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private void deliver(AppWidgetProvider provider, Intent intent) {
        // The explicit component makes the intent match one addressed to the manifest receiver.
        provider.onReceive(app, intent.setComponent(new ComponentName(app, provider.getClass())));
        // Idling runs whatever the provider posted to the main thread before any view is read.
        ShadowLooper.idleMainLooper();
    }

    private Intent tap(int widgetId, int viewId) {
        shadowManager.getViewFor(widgetId).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the oldest started intent off the queue, so each tap
        // returns the intent it started and not one left by an earlier tap.
        return shadowOf(app).getNextStartedActivity();
    }

    private String widgetText(int id) {
        return ((TextView) shadowManager.getViewFor(id).findViewById(R.id.widget_text_view)).getText().toString();
    }

    @Test
    public void searchWidgetShowsEngineHintAndOpensScreens() {
        int id = addWidget(7, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // findEngineIndex gives a position in engineOrder, and the label is looked up by the
        // engine id stored at that position.
        int firstEngine = SearchEngineManager.engineOrder.get(WidgetStateManager.findEngineIndex(id));
        assertEquals(SearchEngineHints.getSearchLabel(app, firstEngine), widgetText(id));

        Intent search = tap(id, R.id.widget_text_view);
        assertEquals(QuickSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(id, search.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The text box and the voice button open the same screen with the same widget id; only
        // this flag tells them apart.
        assertFalse(search.getBooleanExtra("voiceSearchButtonPressed", false));
        Intent voice = tap(id, R.id.widget_voice_button);
        assertEquals(QuickSearchActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(id, voice.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(voice.getBooleanExtra("voiceSearchButtonPressed", false));
        Intent picker = tap(id, R.id.widget_silver_header);
        assertEquals(WidgetDialogActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void customEngineShowsUsersLogo() throws Exception {
        // commit rather than apply, so addCustomEngine reads the flags straight away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableCustomSearchEngine", true)
                .putString("customSearchEngineName", "My site").putBoolean("customWebsiteLogoUsed", true).commit();
        SearchEngineManager.addCustomEngine(app);
        SearchEngineManager.loadOrder();
        // A 30 by 10 image stored in the app's files under the name the widget loads; the last
        // assertion checks its width of 30.
        Bitmap logo = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = app.openFileOutput("WebsiteLogoImage.png", 0)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Widget 8 is given engine -1, the id the label is looked up with below.
        WidgetStateManager.widgetEngineIds.put(8, -1);
        shadowManager.bindAppWidgetId(8, new ComponentName(app, WidgetBroadcastReceiver.class));

        // Called directly, without a broadcast, so only the stored engine and the logo file decide
        // what is drawn.
        SearchWidgetUpdater.updateWidgets(app);
        assertEquals(SearchEngineHints.getSearchLabel(app, -1), widgetText(8));
        ImageView header = shadowManager.getViewFor(8).findViewById(R.id.widget_silver_header);
        assertEquals(30, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickerStoresEngineForWidgetAcrossProcesses() {
        int id = addWidget(9, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        Intent picker = tap(id, R.id.widget_silver_header);
        // The intent from the header tap starts the picker, and setup takes it through create,
        // start and resume.
        ActivityController<WidgetDialogActivity> controller = Robolectric.buildActivity(WidgetDialogActivity.class, picker).setup();
        WidgetDialogActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        WidgetDialogActivity.SearchEngineDialogFragment dialog = (WidgetDialogActivity.SearchEngineDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialogSE");
        // One row per engine in engineOrder.
        ListView list = (ListView) dialog.adapter.listView;
        assertEquals(SearchEngineManager.engineOrder.size(), list.getAdapter().getCount());

        // Position and id are both 2, so the third row is chosen.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // One second lets the work the click posted run, which redraws the widget and finishes the
        // activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int chosen = SearchEngineManager.engineOrder.get(2);
        assertEquals(SearchEngineHints.getSearchLabel(app, chosen), widgetText(id));
        assertTrue(activity.isFinishing());

        // The save runs three seconds after the finishing activity pauses; a fresh process reads it back
        controller.pause().stop().destroy();
        // Four seconds covers the three-second delay before the save.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Nulling the map and clearing the engines means initialize can only get the choice back
        // from storage.
        WidgetStateManager.widgetEngineIds = null;
        SearchEngineManager.engines.clear();
        SearchEngineManager.initialize(app);
        assertEquals(Integer.valueOf(chosen), WidgetStateManager.widgetEngineIds.get(id));
        assertEquals(2, WidgetStateManager.findEngineIndex(id));
        // The widget keeps that engine on the next update, and its search box opens the search screen on it
        send(id, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(SearchEngineHints.getSearchLabel(app, chosen), widgetText(id));
        QuickSearchActivity screen = Robolectric.buildActivity(QuickSearchActivity.class, tap(id, R.id.widget_text_view)).setup().get();
        ShadowLooper.idleMainLooper();
        // The search screen opens on row 2 because the widget id in the tap intent maps to the
        // stored engine.
        assertEquals(2, ((QuickSearchFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).lastChosenEnginePosition);
    }

    @Test
    public void deletedAndDisabledWidgetsArePrunedAndSaved() {
        // Widget 10 uses engine 2 and widget 11 uses engine 10.
        WidgetStateManager.widgetEngineIds.put(10, 2);
        WidgetStateManager.widgetEngineIds.put(11, 10);
        addWidget(10, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_DELETED);
        // Deleting widget 10 removes only its own entry.
        assertEquals("{11=10}", WidgetStateManager.widgetEngineIds.toString());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        WidgetStateManager.widgetEngineIds = null;
        SearchEngineManager.engines.clear();
        SearchEngineManager.initialize(app);
        assertEquals("{11=10}", WidgetStateManager.widgetEngineIds.toString());

        // The disable broadcast carries no widget id, and afterwards every entry is gone.
        deliver(new WidgetBroadcastReceiver(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(WidgetStateManager.widgetEngineIds.isEmpty());
        WidgetStateManager.widgetEngineIds = null;
        SearchEngineManager.engines.clear();
        SearchEngineManager.initialize(app);
        assertTrue(WidgetStateManager.widgetEngineIds.isEmpty());
    }

    @Test
    public void saveThatFailedDoesNotStopLaterSaves() {
        File state = new File(app.getFilesDir(), WidgetStateManager.SERIALIZED_FILENAME);
        // A directory at the file's path makes the write fail.
        assertTrue(state.mkdirs()); // a folder in its place: the file can't be written
        WidgetStateManager.widgetEngineIds.put(10, 2);
        WidgetStateManager.widgetEngineIds.put(11, 10);
        WidgetStateManager.widgetEngineIds.put(12, 3);
        addWidget(10, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_DELETED);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // An empty directory can be deleted, which lets the next save succeed.
        assertTrue(state.delete());
        // This second save is only scheduled if the failed one did not leave the save pending.
        addWidget(11, new WidgetBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_DELETED);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        WidgetStateManager.widgetEngineIds = null;
        SearchEngineManager.engines.clear();
        SearchEngineManager.initialize(app);
        // String.valueOf gives "null" for a missing map instead of throwing; entries 10 and 11 are
        // both gone, so the second save ran.
        assertEquals("{12=3}", String.valueOf(WidgetStateManager.widgetEngineIds));
    }

    @Test
    public void stripShowsSizeAndKeepsStatesAcrossProcesses() {
        int id = addWidget(12, new WidgetStripBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        TextView text = shadowManager.getViewFor(id).findViewById(R.id.text);
        // 49dp high at mdpi, and 5.84 times as wide on a portrait phone
        assertEquals("USA, 286.2 x 49.0 px", text.getText().toString());
        // The preferences keep the unrounded width 286.16, while the text shows it rounded to one
        // decimal place, 286.2.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("WidgetStrip", "").contains("286.16"));

        // A fresh process gets a resize first: the saved states are loaded, not a null map
        WidgetStripBroadcastReceiver.stripStates = null;
        android.os.Bundle options = new android.os.Bundle();
        // Minimum and maximum are set to the same width, so only one width can be picked.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 216);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 216);
        // A resize carries one widget id and the new size options.
        deliver(new WidgetStripBroadcastReceiver(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        assertEquals("USA, 200.0 x 49.0 px", text.getText().toString());

        send(id, new WidgetStripBroadcastReceiver(), AppWidgetManager.ACTION_APPWIDGET_DELETED);
        WidgetStripBroadcastReceiver.stripStates = null;
        WidgetStripBroadcastReceiver.loadStrips(app);
        // The keys are longs: containsKey(12) would box to Integer and find nothing.
        assertTrue(WidgetStripBroadcastReceiver.stripStates.containsKey(12L));
        // After deletion, key 12 is still stored but maps to null.
        assertEquals(null, WidgetStripBroadcastReceiver.stripStates.get(12L));
    }
}
