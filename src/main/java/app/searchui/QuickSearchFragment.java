/*
 * Runs the main search screen: a text field with live suggestions, a selectable list of search
 * engines, and a browser launch for the URL built from the text. onCreateView wires the views and
 * listeners, restores the chosen engine and any carried-over text, and starts two loops on
 * handler. SuggestionController polls the field and runs a SuggestionFetchTask for new text, while
 * suggestionsToggleRunnable keeps the arrow button in step with the drop-down. onPause stops both
 * loops, cancels the background tasks and saves the engine id and any reordering; onResume
 * restarts the loops. Results from the history, settings, locale and voice activities return
 * through onActivityResult, keyed by request codes 3, 1, 2 and 6.
 */
package app.searchui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appbrain.AppBrainBanner;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import analytics.Analytics;
import utils.DeviceCompatChecks;
import com.cedarsoftware.util.io.JsonWriter;
import search.SearchEngineHints;
import search.SearchEngineManager;
import search.SuggestFetcher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.prefs.BitmapIoUtils;
import net.garvovel.QuickSearch.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearch.prefs.PreferencesActivity;
import net.garvovel.QuickSearch.ui.CustomAutoCompleteTextView;
import net.garvovel.QuickSearch.ui.FeedbackDialogFragment;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;
import net.garvovel.QuickSearch.ui.RecentSearchHistoryActivity;
import net.garvovel.QuickSearch.widget.SearchWidgetUpdater;
import net.garvovel.QuickSearch.widget.WidgetStateManager;

public class QuickSearchFragment extends Fragment implements SearchCallback, SuggestFetcher.SuggestListener {
    /**
     * Static, so it survives the activity being recreated. onMenuItemSelected fills it just before
     * opening settings, and onCreateView uses it and clears it only if the restart began less than
     * 10 seconds earlier.
     */
    public static String pendingSearchText; // Text to restore after restart

    public SharedPreferences prefs;
    public Context appContext;
    /**
     * Every repeating loop and delayed task of this fragment is posted here, so onPause can stop
     * them by removing their callbacks.
     */
    public final Handler handler = new Handler();
    public SearchEngineAdapter engineAdapter;
    /**
     * Holds the selected engine configuration, the latest suggestions, resultCount and errorCode.
     * onCreateView sets its listener to this fragment.
     */
    public final SuggestFetcher engineModel = new SuggestFetcher();
    /**
     * -1 means no engine has been applied yet. Because onResult compares against this value, the
     * first call always applies the engine, and onConfigurationChanged resets it to -1 to force a
     * reapply.
     */
    public int selectedEnginePosition = -1;
    /**
     * popupShowing is refreshed every 600 ms by suggestionsToggleRunnable. browserLaunched is set
     * by launchSearch, read by onStop and cleared by onResume.
     */
    public boolean browserLaunched, voiceSearchPressed, popupShowing = false, keyboardVisible, showKeyboardImmediately;
    public ArrayAdapter<CharSequence> suggestionAdapter;
    public final ArrayList<CharSequence> suggestions = new ArrayList<>();
    /**
     * In the adapter's getView, rows with an index below this value get the history icon and all
     * later rows get the web icon. updateSuggestions copies it from engineModel.resultCount.
     */
    public int historySuggestionCount; // Number of leading history suggestions in the list
    public final SuggestionController suggestionListener = new SuggestionController();
    public TextView.OnEditorActionListener editorActionListener;
    /**
     * suggestionsState is 1 while the toggle button shows the closed arrow and 2 while it shows
     * the open arrow. suggestionsToggleRunnable only changes it when the popup state disagrees
     * with it.
     */
    public int imeActionType = EditorInfo.IME_ACTION_DONE, suggestionsState;
    public CustomAutoCompleteTextView searchField;
    public KeyboardVisibilityListener layoutListener;
    public ImageButton keyboardButton, overflowButton;
    public View mainLayout;
    public Button suggestionsToggleButton;
    public ImageView searchEngineLogo;
    public ListPopupWindow overflowMenu; // 3-dot menu
    public Snackbar snackbar;
    public AppBrainBanner adBanner;
    /**
     * searchLaunchCount is loaded from preferences in the delayed start-up block, and launchSearch
     * increments it and writes it back.
     */
    public int orientation, searchLaunchCount, lastChosenEnginePosition; // lastChosenEnginePosition is persistent between restarts, whereas selectedEnginePosition is temporary

    // Initialization
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        appContext = getActivity().getApplicationContext();
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        engineModel.listener = this;
        setHasOptionsMenu(true);

        // The widget id decides which search engine is selected when launched from a widget
        int appWidgetId = getActivity().getIntent().getIntExtra("appWidgetId", -1);
        // The extra is read now, and later removed from the intent, so that recreating the
        // activity does not start voice search again.
        voiceSearchPressed = getActivity().getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
        // -1 is the default when the intent has no widget id, so any other value means the screen
        // was opened from a widget.
        if(appWidgetId != -1) {
            // Launched from the widget
            showKeyboardImmediately = true;
        }
        else {
            showKeyboardImmediately = prefs.getBoolean("showVirtualKeyboardImmediately", false);
        }
        // This must run before the engine adapter is built, because it sets
        // lastChosenEnginePosition, which is passed to the adapter and to the first onResult call.
        restoreSelectedEngine(appWidgetId, savedInstanceState);

        // Choose the keyboard action button
        if(prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
            imeActionType = EditorInfo.IME_ACTION_SEARCH;
        } else {
            imeActionType = EditorInfo.IME_ACTION_DONE;
        }

        // Turns the stored percentage into the 0-255 alpha range using integer division. For
        // example, the default 85 gives 85 * 255 / 100 = 21675 / 100 = 216.
        final int backgroundAlpha = (prefs.getInt("backgroundImageOpacityLevel", 85) * 255) / 100;
        View layout = inflater.inflate(R.layout.main_search_layout, container, false);
        //noinspection ConstantConditions
        layout.findViewById(R.id.search_activity_main_layout).getBackground().setAlpha(backgroundAlpha); // setAlpha(0-255) alpha ranges from 0-255
        searchEngineLogo = layout.findViewById(R.id.search_engine_logo);
        searchField = layout.findViewById(R.id.search_field);
        // Focus is requested here and again below when the keyboard is forced open, so the
        // keyboard attaches to the search field.
        searchField.requestFocus();
        searchField.setQuickSearchFragment(this);
        searchField.setDropDownBackgroundResource(R.drawable.popup_background_opaque_shape_with_shadow);
        // searchField must already be assigned, because setupSuggestionAdapter attaches the new
        // adapter to it.
        setupSuggestionAdapter();
        // Applies the input type, the IME options and the action listener, all based on the
        // imeActionType chosen above.
        setupEditorAction();
        suggestionsToggleButton = layout.findViewById(R.id.show_suggestions_button);

        layout.findViewById(R.id.search_button).setOnClickListener(new SearchButtonClickListener(this));

        // Clear text button
        Button clearTextButton = layout.findViewById(R.id.clear_text_button);
        clearTextButton.setOnClickListener(new ClearTextClickListener(this));

        RecyclerView engineListView = layout.findViewById(R.id.recycler_view_list_of_search_engines);
        engineListView.setHasFixedSize(true);
        orientation = getResources().getConfiguration().orientation;
        // Uses two columns in landscape or on extra-large screens, with GridSpacingDecoration
        // adding the gaps. Otherwise it uses a single vertical list.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            engineListView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            engineListView.addItemDecoration(new GridSpacingDecoration());
        } else {
            engineListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
        // lastChosenEnginePosition was set in restoreSelectedEngine
        engineAdapter = new SearchEngineAdapter(getActivity(), engineListView, lastChosenEnginePosition);

        // The adapter was created with lastChosenEnginePosition, so the list opens with the
        // restored engine highlighted.
        engineListView.setAdapter(engineAdapter);
        searchEngineLogo.setOnClickListener(new CycleClickListener(this));
        searchEngineLogo.setOnLongClickListener(new FragmentLongClickListener(this));
        layout.findViewById(R.id.voice_button).setOnClickListener(new FragmentVoiceClickListener(this));
        // The listener must be set before the adapter reports selections, because those reports
        // arrive in onResult.
        engineAdapter.selectionListener = this;
        // selectedEnginePosition is still -1 here, so this call always configures engineModel and
        // sets the hint and logo for the restored engine, even though needsSave is false.
        onResult(lastChosenEnginePosition , false);
        adBanner = layout.findViewById(R.id.appbrain_banner_ad);
        overflowButton = layout.findViewById(R.id.overflow_button);
        // Only some layouts include the overflow button. When it is missing, the popup menu is
        // never built and a tap on the main layout hides the suggestions instead.
        if(overflowButton != null) {
            final ArrayList<OverflowMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new OverflowMenuItem(R.id.menu_change_locale, R.string.change_language_or_country, R.drawable.ic_menu_international_flag));
            menuItems.add(new OverflowMenuItem(R.id.menu_settings, R.string.settings, R.drawable.ic_menu_settings_48dp));
            menuItems.add(new OverflowMenuItem(R.id.menu_view_history, R.string.view_or_edit_history, R.drawable.ic_menu_history_clock_48dp));
            menuItems.add(new OverflowMenuItem(R.id.menu_send_feedback, R.string.send_feedback_menu_item, R.drawable.ic_menu_feedback_comments_48dp));
            overflowMenu = new ListPopupWindow(getActivity());
            overflowMenu.setAnchorView(overflowButton);
            final FragmentMenuAdapter menuAdapter = new FragmentMenuAdapter(this, menuItems);
            overflowMenu.setAdapter(menuAdapter);
            // Adjust menu width depending on language to accommodate the different text sizes
            int menuWidth;
            // Widths are in dp and are converted to pixels below. Arabic, Korean and Chinese use
            // 220, Japanese uses 272 and every other language uses 250.
            switch (SearchEngineManager.language) {
                case "ar":
                case "ko":
                case "zh":
                    menuWidth = 220;
                    break;
                case "ja":
                    menuWidth = 272;
                    break;
                default:
                    menuWidth = 250;
            }
            overflowMenu.setWidth(QSApplication.dpToPx(menuWidth));
            // A modal popup takes focus until dismissed. INPUT_METHOD_NOT_NEEDED lets it display
            // without interacting with the soft keyboard.
            overflowMenu.setModal(true);
            overflowMenu.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            overflowMenu.setAnimationStyle(R.style.Animation_MenuListDropDown);
            overflowMenu.setOnItemClickListener(new FragmentOverflowItemClickListener(this));
            overflowButton.setOnClickListener(new ShowMenuClickListener(this));
        }
        final ViewGroup mainLayout = layout.findViewById(R.id.search_activity_main_layout);
        if(overflowButton == null) {
            mainLayout.setOnClickListener(new HideSuggestionsClickListener(this));
        }
        suggestionsToggleButton.setOnClickListener(new DropDownToggleClickListener(this));

        // The layout listener is created here but only attached in onResume and detached in
        // onPause, so it observes layout changes only while the fragment is resumed.
        keyboardButton = layout.findViewById(R.id.keyboard_button);
        this.mainLayout = layout.findViewById(R.id.search_activity_main_layout);
        layoutListener = new KeyboardVisibilityListener(); // Calculate if the virtual keyboard was toggled
        if(keyboardButton != null) {
            keyboardButton.setOnClickListener(new KeyboardToggleListener(this));
        }

        // Forces the display of the virtual keyboard, providing it wasn't already shown.
        if(showKeyboardImmediately) {
            // Asks the window to show the soft keyboard when this screen takes focus. This applies
            // to widget launches and to users who enabled the preference.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            searchField.requestFocus();
        }

        // Restore text typed before the activity was restarted
        Bundle intentBundle = getActivity().getIntent().getExtras();
        // Three text sources are applied in turn: text carried across a locale restart, text
        // shared through the process-text action on API 23 and later, and pendingSearchText. When
        // more than one is present, the last one applied wins.
        String restoredText;
        if (intentBundle != null) {
            restoredText = intentBundle.getString("lastTypedTextInSearchField");
            if(restoredText != null && restoredText.length() > 0) {
                searchField.setText(restoredText);
                searchField.setSelection(restoredText.length()); // Set cursor position to end
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int MAX_LENGTH = getResources().getInteger(R.integer.search_field_max_length);
            CharSequence sharedText = getActivity().getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if(sharedText != null) {
                searchField.setText(sharedText);
                // The cursor is capped at the search_field_max_length resource, so if the field
                // holds fewer characters than the shared text, the selection still falls within
                // its limit.
                searchField.setSelection(Math.min(sharedText.length(), MAX_LENGTH));
            }
        }
        // Restore text after being restarted due to a preference being altered (only if restart took less than 10 sec)
        if(pendingSearchText != null && System.currentTimeMillis() - PreferencesActivity.PreferencesFragment.lastRestartMillis < 10000) {
            // The 10000 ms window ensures that text saved before opening settings is only restored
            // on a restart caused by a preference change, not on some unrelated later launch.
            searchField.setText(pendingSearchText);
            searchField.setSelection(pendingSearchText.length());
            pendingSearchText = null;
        }
        // The watcher is added only after the restored text has been set, so those setText calls
        // are never reported to it.
        searchField.addTextChangedListener(new FragmentSearchTextWatcher(this));
        // Starts the suggestion polling loop and the arrow-sync loop. Setting suggestionLoopActive
        // right after stops onResume from posting a second copy of each loop on the first resume.
        handler.postDelayed(suggestionListener, suggestionDelayMs);
        handler.postDelayed(suggestionsToggleRunnable, 600);
        searchField.setOnItemClickListener(suggestionListener);
        suggestionLoopActive = true;
        suggestionsState = 1;
        // Runs 500 ms later, after the first layout pass. It returns early if the fragment was
        // detached in the meantime, because getActivity and getResources need it attached.
        handler.postDelayed(() -> {
            // Skip if the fragment is no longer attached
            if (!isAdded()) return;

            if(DeviceCompatChecks.isAtRiskOfFreezing(getActivity())) {
                QSApplication.logMessage("App is at risk of freezing.");
            }
            // Hide the ad banner on devices where ads should be hidden
            if(DeviceCompatChecks.shouldHideAds(getActivity())) {
                adBanner.setVisibility(View.INVISIBLE);
            }
            int rateAppSnackbarCount = prefs.getInt("numberOfTimesSnackbarClicked", 0);
            searchLaunchCount = prefs.getInt("numberOfSearchLaunches", 0);
            // How often to show the rate app Snackbar popup based on the phone's locale
            int searchCountThresholdForPopup;
            switch (Locale.getDefault().getLanguage()) {
                case "ar":
                    searchCountThresholdForPopup = 4;
                    break;
                case "in":
                    searchCountThresholdForPopup = 80;
                    break;
                default:
                    searchCountThresholdForPopup = 6;
            }
            // The rate prompt appears only while the snackbar has never been clicked, and on every
            // multiple of the locale's threshold. For example, with the default threshold of 6,
            // launch counts 6, 12 and 18 show it and 13 does not.
            if(rateAppSnackbarCount == 0 && searchLaunchCount > 0 &&
                searchLaunchCount % searchCountThresholdForPopup == 0){
                Random random = new Random();
                // Picks one of the first three prompts at random. Index 3 is used as a shorter
                // replacement for prompt 2 on screens 400 dp wide or less.
                int randomNumber = random.nextInt(3);
                String stringArray[] = getResources().getStringArray(R.array.rate_app_snackbar_prompt);
                // From 20 launches on, the action labels come from the never-show array, and the
                // same flag is passed to the action's click listener so it can act on that choice.
                boolean dynamicallySwitchSnackbarText = searchLaunchCount >= 20;
                String snackbarActions[] = dynamicallySwitchSnackbarText
                        ? getResources().getStringArray(R.array.never_show_rate_app_popup)
                        : getResources().getStringArray(R.array.close_popup);
                String snackbarPrompt = stringArray[randomNumber];
                if(randomNumber == 2 && getResources().getConfiguration().screenWidthDp <= 400) {
                    // Use a shorter prompt on narrow screens
                    snackbarPrompt = stringArray[3];
                }
                snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        snackbarPrompt, Snackbar.LENGTH_INDEFINITE);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                // Limits the prompt to one line that scrolls as a marquee, at most twice.
                // setSelected(true) is what starts a TextView marquee.
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setHorizontallyScrolling(true);
                textView.setSelected(true);
                textView.setMarqueeRepeatLimit(2);
                // A second random draw picks the action label independently of the prompt text.
                randomNumber = random.nextInt(3);
                snackbar.setAction(snackbarActions[randomNumber], new FragmentSnackbarClickListener(this, dynamicallySwitchSnackbarText));
                snackbarView.setPadding(0, 0, 0, 0);
                snackbarView.setBackgroundColor(Color.BLACK);
                snackbarView.setOnClickListener(new FragmentRateAppClickListener(this));
                snackbar.show();
                // The ad banner is hidden while the snackbar is up. KeyboardVisibilityListener
                // shows it again only once the snackbar is no longer shown or queued.
                adBanner.setVisibility(View.INVISIBLE);
            }
        }, 500);
        // voiceSearchPressed was read before the extra was removed, so voice search starts only on
        // the launch that carried the extra.
        if(voiceSearchPressed) {
            // Remove extra from intent so screen rotation doesn't trigger voice search
            getActivity().getIntent().removeExtra("voiceSearchButtonPressed");
            startVoiceSearch();
        }

        // Start the background data loader after a short delay
        handler.postDelayed(warmUpRunnable, 2000);

        return layout;
    }

    /**
     * Resets the drop-down by replacing its adapter with one over an emptied suggestions list and
     * a history count of 0. The isAdded guard is needed because the adapter requires getActivity.
     */
    public final void setupSuggestionAdapter() {
        if (!isAdded()) return;
        suggestions.clear();
        historySuggestionCount = 0;
        // The adapter wraps the suggestions field directly, so the adapter's clear and add calls
        // in updateSuggestions change that same list, which getView reads.
        suggestionAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.list_item_search_suggestion, R.id.suggestion_textview,
                suggestions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when no recycled view is passed in. Otherwise the recycled
                // row is reused and all of its fields are reset below.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_search_suggestion, parent, false);
                ImageView icon_view = convertView.findViewById(R.id.suggestion_icon);
                if (position < historySuggestionCount) {
                    icon_view.setImageResource(R.drawable.suggestion_icon_history_clock_24dp);
                } else {
                    icon_view.setImageResource(R.drawable.suggestion_icon_web_search_24dp);
                }
                TextView textView = convertView.findViewById(R.id.suggestion_textview);
                // Guards against reading from an empty list while the drop-down is still drawing
                // rows.
                if (!suggestions.isEmpty()) {
                    textView.setText(suggestions.get(position));
                }
                // Hides the divider under the last row only, so the list ends without a trailing
                // line.
                if (position == suggestions.size() - 1) {
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                // Set up suggestion insert button
                if (prefs.getBoolean(getString(R.string.launch_search_when_suggestion_clicked_pref), false)) {
                    // Shown only when tapping a suggestion launches a search. The button then lets
                    // the user put the text in the field without searching. The tag holds the row
                    // position, which SuggestionInsertClickListener reads.
                    ImageButton imageButton = convertView.findViewById(R.id.insert_suggestion_button);
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton.setTag(position);
                    imageButton.setOnClickListener(suggestionInsertListener);
                }
                return convertView;
            }
        };
        searchField.setAdapter(suggestionAdapter);
    }
    /**
     * Posted 2000 ms after onCreateView. If onPause removes it before then, the warm-up never
     * starts.
     */
    public final Runnable warmUpRunnable = new Runnable() {
        @Override
        public void run() {
            warmUpTask.execute();
        }
    };
    public final WarmUpTask warmUpTask = new WarmUpTask();
    /**
     * Loads SearchEngineDataStore off the main thread, then applies it on the main thread. As an
     * AsyncTask, this single instance can execute only once.
     */
    public final class WarmUpTask extends AsyncTask<Void, Void, Void> {
        public SearchEngineDataStore cacheWarmer;
        @Override
        protected Void doInBackground(Void... voids) {
            cacheWarmer = new SearchEngineDataStore(appContext);
            cacheWarmer.loadData();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // suggestionLoopActive is false after onPause, so data that arrives once the screen is
            // paused is not applied.
            if (suggestionLoopActive)
                cacheWarmer.applyTo(getActivity());
        }
    }
    public boolean suggestionLoopActive = false;
    /**
     * Every 600 ms, compares the popup's visibility with suggestionsState and switches the button
     * between its two arrow characters only when they disagree, so setText runs only on an actual
     * change.
     */
    public final Runnable suggestionsToggleRunnable = new Runnable() {
        public void run() {
            popupShowing = searchField.isPopupShowing();
            if (popupShowing && suggestionsState == 1) {
                suggestionsToggleButton.setText("\u25B2");
                suggestionsState = 2;
            }
            if (!popupShowing && suggestionsState == 2) {
                suggestionsToggleButton.setText("\u25BC");
                suggestionsState = 1;
            }
            handler.postDelayed(this, 600);
        }
    };

    /**
     * Puts the polling interval back to 1000 ms. SuggestionController reads suggestionDelayMs each
     * time it reposts itself.
     */
    @Override public void notifyChanged() {
        // Restore the default suggestion polling delay
        suggestionDelayMs = 1000;
    }

    /* Polls the search field and fetches suggestions for new text.
       Also handles clicks on suggestions. */
    public final class SuggestionController implements Runnable, AdapterView.OnItemClickListener {
        /**
         * The last text that started a fetch. Comparisons ignore case, so going from "cat" to
         * "Cat" does not fetch again.
         */
        public String lastQuery = "";
        public boolean suggestionClicked; // Set when a suggestion was clicked

        /**
         * On each poll, empty text closes and resets a non-empty drop-down. Text equal to
         * lastQuery fetches nothing, but redisplays the current suggestions if a suggestion was
         * clicked. Any other text cancels the running fetch and starts a new one. The method then
         * reposts itself with the current suggestionDelayMs, so it keeps running until onPause
         * removes it.
         */
        @Override public void run() {
            String query = searchField.getText().toString();
            if (query.equalsIgnoreCase(lastQuery) || query.length() <= 0) {
                if (query.length() == 0) {
                    // Clearing lastQuery when the field is emptied means that typing the same text
                    // again counts as new and is fetched again.
                    if (lastQuery.length() != 0) {
                        lastQuery = query;
                    }
                    if (!suggestionAdapter.isEmpty()) {
                        searchField.dismissDropDown();
                        setupSuggestionAdapter();
                        suggestionClicked = false;
                    }
                }
                else if(suggestionClicked && query.equalsIgnoreCase(lastQuery)) {
                    // Last query has been clicked on
                    updateSuggestions(QuickSearchFragment.this);
                    // This branch handles a clicked suggestion that matches the text already
                    // fetched. No new fetch starts, so the list is rebuilt from engineModel's
                    // current suggestions, and the flag is cleared so this happens only once.
                    suggestionClicked = false;
                }
            } else {
                lastQuery = query;
                suggestionClicked = false;
                // cancel(true) may interrupt a fetch that is still running. A new instance is
                // created each time because an AsyncTask can execute only once.
                suggestionFetchTask.cancel(true);
                suggestionFetchTask = new SuggestionFetchTask();
                suggestionFetchTask.execute(query);
            }
            // Loop while activity is running
            handler.postDelayed(suggestionListener, suggestionDelayMs);
        }
        /**
         * By the time this runs, the auto-complete field has already replaced its text with the
         * chosen suggestion, so launchSearch receives the suggestion text.
         */
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Analytics.logEvent("General_Button_Click", "Search_Suggestion_Clicked");
            suggestionClicked = true;
            if (prefs.getBoolean(getString(R.string.launch_search_when_suggestion_clicked_pref), false)) {
                launchSearch(QuickSearchFragment.this, searchField.getText().toString(), true, "From_Suggestions_Click");
            }
        }
    }
    public SuggestionFetchTask suggestionFetchTask = new SuggestionFetchTask();
    /**
     * Loads matching history first. If errorCode is already 1 or 2, publishProgress shows those
     * results at once instead of waiting for the network fetch. Both progress and completion run
     * on the main thread and perform the same status check and list refresh.
     */
    public final class SuggestionFetchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... query) {
            engineModel.loadHistory(appContext, query[0]);
            // Show immediately if no internet connection or limited internet connection.
            if (engineModel.errorCode == 1 || engineModel.errorCode == 2) {
                publishProgress();
            }
            // The task itself is passed to fetch, together with the query taken from the single
            // execute argument.
            engineModel.fetch(query[0], this);
            return null;
        }
        @Override protected void onProgressUpdate(Void... progress) {
            showConnectionStatus(QuickSearchFragment.this);
            updateSuggestions(QuickSearchFragment.this);
        }
        @Override protected void onPostExecute(Void result) {
            showConnectionStatus(QuickSearchFragment.this);
            updateSuggestions(QuickSearchFragment.this);
        }
    }
    /**
     * The interval between runs of SuggestionController, in milliseconds. notifyChanged sets it
     * back to 1000.
     */
    public int suggestionDelayMs = 1000; // Delay between suggestion updates in ms

    // Centralized logic to check connection status
    public static void showConnectionStatus(final QuickSearchFragment fragment) {
        // Rate-limits the connection toasts. Both error codes share lastToastTime, so after a
        // toast at t = 0, calls at 3000 ms show nothing and a call at 6000 ms shows a new toast.
        // Any other error code shows nothing.
        if (!fragment.isAdded()) {
            return;
        }
        int errorCode = fragment.engineModel.errorCode;
        if (errorCode == 1) {
            if (System.currentTimeMillis() - fragment.lastToastTime > 5000) {
                Toast.makeText(fragment.getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                fragment.lastToastTime = System.currentTimeMillis();
            }
        } else if (errorCode == 2) {
            if (System.currentTimeMillis() - fragment.lastToastTime > 5000) {
                Toast.makeText(fragment.getActivity(), R.string.limited_internet_connection, Toast.LENGTH_LONG).show();
                fragment.lastToastTime = System.currentTimeMillis();
            }
        }
    }
    /**
     * Rebuilds the drop-down from engineModel. Clearing the adapter also empties the shared
     * suggestions list. Each entry is parsed as HTML into styled text, so tags become formatting
     * in the row.
     */
    public static void updateSuggestions(final QuickSearchFragment fragment) {
        SuggestFetcher engineModel = fragment.engineModel;
        fragment.suggestionAdapter.clear();
        try {
            for (String suggestion : engineModel.suggestions) {
                if (suggestion == null) {
                    // A null entry marks the end of the valid suggestions, so the copy stops
                    // there.
                    break;
                }
                // From API 24, fromHtml requires a mode flag, and legacy mode matches the
                // behaviour of the older single-argument call used below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    fragment.suggestionAdapter.add(Html.fromHtml(suggestion, Html.FROM_HTML_MODE_LEGACY));
                else
                    fragment.suggestionAdapter.add(Html.fromHtml(suggestion));
            }
            fragment.historySuggestionCount = engineModel.resultCount;
        } catch(ConcurrentModificationException e) {
            // If another thread changes engineModel.suggestions during the loop, the exception is
            // recorded with Crashlytics. The adapter keeps whatever was added before that point,
            // and historySuggestionCount is left unchanged.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The drop-down is opened only while the fragment is resumed, so a fetch that finishes
        // after onPause never shows the popup.
        if (fragment.suggestionLoopActive) {
            fragment.searchField.showDropDown();
        }
    }

    // Slides the rate app snackbar out of view
    public static void hideSnackbarAnimated(final QuickSearchFragment fragment) {
        // Slides the snackbar out over 250 ms at a constant speed, and FragmentAnimationListener
        // handles the end of the animation. snackbar must be non-null, which holds only once the
        // rate prompt has been built.
        Animation animation = AnimationUtils.loadAnimation(fragment.snackbar.getView().getContext(),
                R.anim.design_snackbar_out);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setAnimationListener(new FragmentAnimationListener(fragment));
        fragment.snackbar.getView().startAnimation(animation);
    }

    public final SuggestionInsertClickListener suggestionInsertListener = new SuggestionInsertClickListener();

    // Inserts the clicked suggestion into the search field
    public final class SuggestionInsertClickListener implements View.OnClickListener {
        /**
         * Reads the row position from the button tag set in getView, replaces the field text with
         * that suggestion without launching a search, and puts the cursor at the end, capped at
         * search_field_max_length.
         */
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            int MAX_LENGTH = getResources().getInteger(R.integer.search_field_max_length);
            String suggestion = suggestionAdapter.getItem(position).toString();
            searchField.setText(suggestion);
            searchField.setSelection(Math.min(suggestion.length(), MAX_LENGTH));
        }
    }

    /**
     * Starting at 0 means the first connection toast always passes the 5000 ms check.
     */
    public long lastToastTime = 0;

    // Called when a search engine is selected
    @Override
    public void onResult(int selectedEnginePosition, boolean needsSave) {
        // needsSave on the adapter forces a reapply even when the position is unchanged. It is
        // cleared here so that the request is handled only once.
        if(engineAdapter.needsSave) {
            needsSave = true;
            engineAdapter.needsSave = false;
        }
        if((this.selectedEnginePosition != selectedEnginePosition) || needsSave) {
            // index of chosen search engine
            this.selectedEnginePosition = selectedEnginePosition;

            // Positions index into engineOrder, while configurations, hints and logos are keyed by
            // engine id. For example, if engineOrder is [3, 0, 5], position 2 selects id 5.
            int selectedEngineID = SearchEngineManager.engineOrder.get(selectedEnginePosition);
            engineModel.selectConfig(selectedEngineID);
            // Update the search field hint for the selected engine
            searchField.setHint(SearchEngineHints.getSearchLabel(getActivity(), selectedEngineID));
            // Show the custom logo if the custom website engine is selected and the user chose one
            // The custom website engine has id -1. Its logo comes from a stored file only when the
            // user chose one; otherwise the engine's bundled logo resource is used.
            if (selectedEngineID == -1
                    && prefs.getBoolean("customWebsiteLogoUsed", false)) {
                // Load logo stored on file
                String iconFilePath = BitmapIoUtils.getFilesDirPath(getContext()) + "WebsiteLogoImage.png";
                // The logo is taken from the image file under the app's files directory instead of
                // from the engine's logoRes resource.
                searchEngineLogo.setImageBitmap(BitmapIoUtils.decodeFile(iconFilePath));
            } else {
                searchEngineLogo.setImageResource(SearchEngineManager.engines.get(selectedEngineID).logoRes);
            }
            // Fades the logo in from fully transparent to opaque over 1500 ms. fillAfter keeps it
            // opaque once the animation ends.
            AlphaAnimation alphaAnimation= new AlphaAnimation(0f,1f);
            alphaAnimation.setDuration(1500);
            searchEngineLogo.setAnimation(alphaAnimation);
            alphaAnimation.setFillAfter(true);
            String query = searchField.getText().toString();
            // Refetches for any text already typed, so the suggestions match the newly selected
            // engine. If the field is empty and an overflow button exists, the text is set to ""
            // instead.
            if (query.length() != 0) {
                suggestionFetchTask.cancel(true);
                suggestionFetchTask = new SuggestionFetchTask();
                suggestionFetchTask.execute(query);
            }
            else if (query.length() == 0 && overflowButton != null) {
                searchField.setText("");
            }
        }
    }

    /**
     * The listener is created only once, but the input type, IME options and listener are applied
     * on every call. That is why calling this again after imeActionType changes in settings
     * updates the keyboard's action key.
     */
    public final void setupEditorAction() {
        if(editorActionListener == null){
            editorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Key-down events are consumed without doing anything, so a hardware Enter
                    // press is handled once, on its key-up, or through an IME action with no
                    // event.
                    if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        return true;
                    }
                    // Searches on an explicit search action, or on an unspecified action, such as
                    // Enter with no IME action, when the search action is configured.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && imeActionType ==
                                    EditorInfo.IME_ACTION_SEARCH)) {
                    launchSearch(QuickSearchFragment.this, searchField.getText().toString(), true, "From_Keyboard_Search_Button");
                    return true;
                    }
                    else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                            imeActionType == EditorInfo.IME_ACTION_DONE) {
                        // Done action: hide the virtual keyboard
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            };
        }
        //noinspection ResourceType
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from taking over the whole screen with its
        // full-screen editor in landscape.
        searchField.setImeOptions(imeActionType | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setOnEditorActionListener(editorActionListener);
    }

    /**
     * Hides the keyboard and builds the search URL from the text using engineModel. For engine id
     * 7, when locationNotFound is set and subtleSuccessIndication is true, it shows a confirmation
     * dialog instead of searching. Otherwise it counts the launch and opens the URL with
     * ACTION_VIEW. If launching fails, or throws a SecurityException or NullPointerException, an
     * error dialog shows the exception message.
     */
    public static void launchSearch(final QuickSearchFragment fragment, String text, boolean subtleSuccessIndication, final String source) {
        QSApplication.logMessage("openWebBrowserForSearchResults()");
        fragment.hideKeyboard();
        SuggestFetcher engineModel = fragment.engineModel;
        Uri searchURI = Uri.parse(engineModel.buildUrl(text));
        Analytics.logSearchQuery(engineModel.currentEngine.id, fragment.getActivity(), text);
        // Check for location name before launching search
        if(subtleSuccessIndication && engineModel.currentEngine.id == 7 &&
            engineModel.locationNotFound) {
            // Show location name alert message
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setIcon(R.mipmap.garvovel_quick_search_icon);
            builder.setTitle(R.string.weather_error_unknown_location);
            builder.setMessage(builder.getContext().getText(R.string.weather_error_unknown_location_message));
            builder.setNegativeButton(R.string.cancel, null);
            // Cancel closes the dialog and nothing else. The positive button hands the search to
            // FragmentDialogSearchClickListener.
            builder.setPositiveButton(R.string.search, new FragmentDialogSearchClickListener(fragment));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            try {
                Analytics.logEventWithDetail("Search_Launched", engineModel.currentEngine.name, source);
                // The count is incremented and saved before the browser starts, so an attempt that
                // ends in the error dialog is still counted toward the rate-prompt threshold.
                fragment.searchLaunchCount++;
                fragment.prefs.edit().putInt("numberOfSearchLaunches", fragment.searchLaunchCount).apply();

                Intent intent = new Intent(Intent.ACTION_VIEW, searchURI);
                String packageName = fragment.prefs.getString("userPreferredBrowser", null);
                // A stored package name restricts the intent to that browser. Without one, the
                // system picks the handler.
                if (packageName != null) {
                    // Use the user's preferred browser app
                    intent.setPackage(packageName);
                }
                try {
                    fragment.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    if (packageName != null) {
                        // The preferred browser is no longer available
                        fragment.prefs.edit().remove("userPreferredBrowser").apply();
                        // The stale preference is removed so later searches skip that package, and
                        // the retry goes to any browser. If no app can handle the URL, the retry
                        // throws and the outer catch shows the error dialog.
                        intent.setPackage(null);
                        fragment.startActivity(intent);
                    } else {
                        // Without a preferred package there is no fallback left, so the exception
                        // goes to the outer catch and its dialog.
                        throw e;
                    }
                }
                // onStop uses this flag to decide whether to clear the text automatically.
                fragment.browserLaunched = true;
                if (fragment.prefs.getBoolean("finishAppWhenBrowserLaunched", false))
                    fragment.getActivity().finish();
            } catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
                String exceptionMessage = e.getMessage();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                alertDialogBuilder.setTitle(R.string.error_launching_web_browser);
                String alertMessage = fragment.getString(R.string.web_browser_not_working_properly) + exceptionMessage;
                alertDialogBuilder.setMessage(alertMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was forced open explicitly.
     */
    public final void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Requests free-form speech recognition in the current locale. The locale's underscore is
     * replaced with a hyphen, so en_US becomes en-US. The prompt ends with the selected engine's
     * name. Request code 6 routes the result to the voice branch of onActivityResult.
     */
    public final void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.getDefault().toString().replace('_', '-'));
        // The engine is taken from the adapter's selectedPosition, not from
        // selectedEnginePosition.
        int engineId = SearchEngineManager.engineOrder.get(engineAdapter.selectedPosition);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speak_your_search) + SearchEngineManager.getName(engineId));
        try {
            startActivityForResult(intent, 6);
        } catch (ActivityNotFoundException | NullPointerException e) {
            // Both a missing recognizer activity and a null pointer during the launch result in
            // the same toast instead of a crash.
            Toast.makeText(getActivity(), R.string.google_voice_search_app_missing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the initially selected search engine position from the saved state,
     * the launching widget or the last chosen search engine.
     */
    public final void restoreSelectedEngine(int appWidgetId, Bundle savedInstanceState) {
        // Engine id 0 is the default. defaultEngineIndex stays 0 if id 0 does not appear in
        // engineOrder.
        int restoredEngineIndex = -1, defaultEngineIndex = 0;
        int restoredEngineId, lastEngineId, defaultEngineId = 0;
        // With saved state, the stored id is looked up directly and falls back to position 0 if it
        // has been removed from engineOrder.
        if(savedInstanceState != null) {
            lastEngineId = prefs.getInt("lastChosenSearchEngine", defaultEngineId);
            int lastEngineIndex = SearchEngineManager.engineOrder.indexOf(lastEngineId);
            lastChosenEnginePosition = lastEngineIndex != -1 ? lastEngineIndex : 0;
        } else {
            Bundle b = getActivity().getIntent().getExtras();
            boolean lastTypedTextExistsInBundle = b != null && b.getString("lastTypedTextInSearchField") != null;
            // Launched from a widget without text to restore
            if(appWidgetId != -1 && !lastTypedTextExistsInBundle) {
                // A widget launch picks its own engine, unless the intent carries restored text,
                // which happens on a locale restart. In that case the stored last engine is used.
                lastChosenEnginePosition = WidgetStateManager.findEngineIndex(appWidgetId);
            } else {
                lastEngineId = prefs.getInt("lastChosenSearchEngine", defaultEngineId);
                // The loop stops once the stored id is found, and keeps scanning to find id 0 only
                // while it has not. For example, with engineOrder [3, 0, 5], a stored id of 5
                // gives position 2, while a stored id of 9 gives position 1, where id 0 is.
                for (int i = 0; restoredEngineIndex == -1 && i < SearchEngineManager.engineOrder.size(); i++) {
                    restoredEngineId = SearchEngineManager.engineOrder.get(i);

                    if (restoredEngineId == lastEngineId) {
                        restoredEngineIndex = i;
                    }
                    if (restoredEngineId == defaultEngineId) {
                        defaultEngineIndex = i;
                    }
                }
                if (restoredEngineIndex != -1) {
                    lastChosenEnginePosition = restoredEngineIndex;
                } else {
                    lastChosenEnginePosition = defaultEngineIndex;
                }
            }
        }
    }

    /* Fade animation for changing the opacity level of the background image */
    public final class BackgroundFadeRunnable implements Runnable {
        /**
         * Each instance starts from the stored opacity converted to 0-255, and changes the main
         * layout's background by alphaStep every 80 ms. Once it reaches targetAlpha, it saves the
         * target as a percentage and stops reposting itself.
         */
        public final ViewGroup container;
        public final Drawable background;
        public int currentAlpha, alphaStep, targetAlpha;

        public BackgroundFadeRunnable() {
            currentAlpha = (prefs.getInt("backgroundImageOpacityLevel", 85) * 255) / 100;

            // getView must be non-null. Instances are only created from onActivityResult, which
            // runs while the view exists.
            View view = getView();
            //noinspection ConstantConditions
            container = view.findViewById(R.id.search_activity_main_layout);
            background = container.getBackground();
        }
        @Override public void run() {
            if (currentAlpha != targetAlpha) {
                currentAlpha += alphaStep;
                // Snaps to the target when a step overshoots it, so the loop ends exactly on
                // targetAlpha. For example, with a step of -4 from 216 toward 102, 28 steps reach
                // 104 and the 29th step would give 100, so it is snapped to 102.
                if ((alphaStep > 0 && currentAlpha >= targetAlpha) || (alphaStep < 0 && currentAlpha <= targetAlpha)) {
                    currentAlpha = targetAlpha;
                }
                background.setAlpha(currentAlpha);
                container.invalidateDrawable(background);
                handler.postDelayed(this, 80);
            } else if(currentAlpha == targetAlpha) {
                // Converts back to a percentage, so 102 is saved as round(102 / 255 * 100) = 40.
                prefs.edit().putInt("backgroundImageOpacityLevel",
                        Math.round(targetAlpha / 255.0f * 100.0f)).apply();
            }
        }
    }

    /**
     * Reloads the engines with SearchEngineManager.initialize, maps the stored engine id back to a
     * position, falling back to 0 when the id is missing, and resets selectedEnginePosition to -1.
     * This way the unchanged-position check in onResult cannot skip the next selection of that
     * position.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SearchEngineManager.initialize(getActivity());
        engineAdapter.notifyDataSetChanged();
        boolean notLastChosen = true;
        int lastEngineId = prefs.getInt("lastChosenSearchEngine", 0);
        int restoredEngineIndex = SearchEngineManager.engineOrder.indexOf(lastEngineId);
        if(restoredEngineIndex != -1) {
            lastChosenEnginePosition = restoredEngineIndex;
            notLastChosen = false;
        }
        if(notLastChosen) {
            lastChosenEnginePosition = 0;
        }
        QSApplication.logMessage("QuickSearchFragment.onConfigurationChanged(), lastChosenSearchEnginePosition = " + lastChosenEnginePosition +
                ", search Engine ID = " + lastEngineId);
        selectedEnginePosition = -1;
        engineAdapter.selectPosition(lastChosenEnginePosition); // Reload view
    }

    @SuppressLint("RestrictedApi")
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The MenuBuilder check is needed because only that menu class offers
        // setOptionalIconsVisible, which shows icons next to the item titles.
        inflater.inflate(R.menu.menu, menu);
        if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) ((androidx.appcompat.view.menu.MenuBuilder)menu).setOptionalIconsVisible(true); // Show icons

        // The settings, history and done items are only made visible when the activity has its
        // action bar shown. The done tick appears only while the engine list is in reorder mode.
        if(((QuickSearchActivity)getActivity()).actionBarShown) {
            menu.findItem(R.id.menu_settings_button_actionbar).setVisible(true);
            menu.findItem(R.id.menu_history_button_actionbar).setVisible(true);
            if(engineAdapter.reorderMode)
                // Display done tick in action bar if reorder mode active
                menu.findItem(R.id.menu_done_tick).setVisible(true);
            else
                menu.findItem(R.id.menu_done_tick).setVisible(false);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return onMenuItemSelected(item.getItemId());
    }

    /**
     * Handles clicks from the options menu through onOptionsItemSelected. Request codes 3, 1 and 2
     * open history, settings and the locale chooser, and onActivityResult handles each result. The
     * done tick returns false when reorder mode is not active.
     */
    public final boolean onMenuItemSelected(int featureId) {
        Intent i;
        switch (featureId) {
            case R.id.menu_view_history:
            case R.id.menu_history_button_actionbar:
                i = new Intent().setClass(getActivity(), RecentSearchHistoryActivity.class);
                startActivityForResult(i, 3);
                return true;
            case android.R.id.home: // Back button in action bar
                getActivity().finish();
                return true;
            case R.id.menu_settings:
            case R.id.menu_settings_button_actionbar:
                i = new Intent().setClass(getActivity(), PreferencesActivity.class);
                i.putExtra("MainUIisInUse", true); // Inform preferences that main UI is in use
                // Saves the typed text in the static field before settings opens, because a
                // preference change can restart this activity, and onCreateView puts the text
                // back.
                if (searchField.getText().length() > 0) {
                    pendingSearchText = searchField.getText().toString();
                } else {
                    pendingSearchText = null;
                }
                startActivityForResult(i ,1);
                return true;
            case R.id.menu_done_tick:
                if(engineAdapter.reorderMode) {
                    engineAdapter.setReorderMode(false);
                    return true;
                }
                break;
            case R.id.menu_change_locale:
                i = new Intent().setClass(getActivity(), LocaleChooserActivity.class);
                startActivityForResult(i, 2);
                return true;
            case R.id.menu_send_feedback:
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                FeedbackDialogFragment frag = new FeedbackDialogFragment();
                frag.setArguments(new Bundle());
                frag.show(fm, "dialogSF");
                return true;
        }
        return false;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        super.onActivityResult(requestCode, resultCode, returnData);

        // preferencesActivity Requests
        if (requestCode == 1) {
            if (returnData != null) {
                final int backgroundOpacity = returnData.getIntExtra("backgroundImageOpacityLevel", -1);

                // -1 is the default when settings did not report an opacity change, and in that
                // case no fade runs.
                if(backgroundOpacity != -1) {
                    // Animate the gradual change to background opacity
                    BackgroundFadeRunnable fadeRunnable = new BackgroundFadeRunnable();
                    // Converts the new percentage and divides the change into about 30 steps. For
                    // example, going from 216 (85%) to 40% gives a target of 102 and a step of
                    // round(-114 / 30) = -4, so the fade takes 29 ticks, about 2.3 seconds.
                    fadeRunnable.targetAlpha = (backgroundOpacity * 255) / 100;
                    fadeRunnable.alphaStep = Math.round((fadeRunnable.targetAlpha - fadeRunnable.currentAlpha) / 30F);
                    // Ensure the fade always progresses
                    if(fadeRunnable.alphaStep == 0) {
                        // The step rounds to 0 whenever the change is between -15 and 14. Forcing
                        // it to 1 makes the fade climb one unit per tick toward a higher target,
                        // or overshoot and snap to a lower target on the first tick.
                        fadeRunnable.alphaStep = 1;
                    }
                    handler.postDelayed(fadeRunnable, 20);
                }
                boolean switchSearchEnginesOnOrOff = returnData.getBooleanExtra("switchSearchEnginesOnOrOff", false);
                if(switchSearchEnginesOnOrOff) {
                    int restoredEngineId = prefs.getInt("lastChosenSearchEngine", 0);
                    // When engines were turned on or off, the stored engine is selected again
                    // through the adapter, so the selection matches the new list.
                    this.engineAdapter.onEngineSelected(restoredEngineId);
                }
            }
            // After returning from preferences and possibly turning an option on or off
            if(prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
                // Read again because the preference may have changed in settings.
                // setupEditorAction then applies the new action to the keyboard.
                imeActionType = EditorInfo.IME_ACTION_SEARCH;
            } else {
                imeActionType = EditorInfo.IME_ACTION_DONE;
            }
            setupEditorAction();
            SearchEngineManager.updateHttps();
        } else if (requestCode == 2) {
            // Check whether the locale has changed
            if (returnData != null){
                // The locale chooser returns the newly chosen list position as its result code and
                // the previous position as an extra. Both are turned into Locale objects and
                // compared.
                int previousCheckedPosition = returnData.getIntExtra("PREVIOUS_LOCALE_LIST_POSITION", 0);
                Locale oldLocale = LocaleChooserActivity.LocaleListFragment.LocaleUtils.getLocale(getActivity(), previousCheckedPosition);
                Locale newLocale = LocaleChooserActivity.LocaleListFragment.LocaleUtils.getLocale(getActivity(), resultCode);

                if (newLocale != null && !oldLocale.equals(newLocale)) {
                    final String LOCALE_CHANGED = "Internal_Locale_Changed";
                    String logMessage = LOCALE_CHANGED + ". Old = " + oldLocale + ", New = " + newLocale;
                    Analytics.logEvent(LOCALE_CHANGED, "Old = " + oldLocale + ", New = " + newLocale);
                    QSApplication.logMessage(logMessage);

                    // Change the default locale to the chosen language before reloading
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        // On API 23 and below, the default locale and the base context's resource
                        // configuration, including layout direction, are updated here before the
                        // activity restarts.
                        Locale.setDefault(newLocale);
                        Configuration configuration = getActivity().getBaseContext().getResources().getConfiguration();
                        Configuration configurationClone = new Configuration(configuration);
                        configurationClone.locale = newLocale; // Primary locale used for resources such as Context.getString()
                        configurationClone.setLayoutDirection(newLocale);
                        getActivity().getBaseContext().getResources().updateConfiguration(configurationClone, getActivity().getBaseContext().getResources().getDisplayMetrics());
                    }
                    SearchEngineManager.initialize(appContext); // Update engines
                    // Restart the app
                    Intent updateLocaleSettings = getActivity().getIntent();
                    updateLocaleSettings.putExtra("lastTypedTextInSearchField", searchField.getText().toString());
                    getActivity().finish();
                    startActivity(updateLocaleSettings);
                    SearchWidgetUpdater.updateWidgets(appContext);
                }
            }
        } else if (requestCode == 3) {
            // Search history result
            if(resultCode == Activity.RESULT_OK && returnData != null) {
                // Selected a history entry, update the search field
                String historicalSearchText = returnData.getStringExtra("searchQuery");
                // Fills in the chosen history query and selects its engine, but only when that
                // engine id is still in engineOrder. The field text is updated either way.
                searchField.setText(historicalSearchText);
                searchField.setSelection(historicalSearchText.length());
                int historicalEngineID = returnData.getIntExtra("searchEngineID", 0);
                int restoredEngineIndex = SearchEngineManager.engineOrder.indexOf(historicalEngineID);
                if(restoredEngineIndex != -1) {
                    engineAdapter.selectPosition(restoredEngineIndex);
                }
            }
        } else if(requestCode == 6) { // Voice search result
            // Only the first recognition result is used, and only if it is non-empty. The cursor
            // is capped at search_field_max_length.
            if (resultCode == Activity.RESULT_OK && returnData != null) {
                ArrayList<String> results = returnData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (results != null && results.size() > 0) {
                    if (results.get(0).length() > 0) {
                        String speechText = results.get(0);
                        searchField.setText(speechText);
                        int MAX_LENGTH = getResources().getInteger(R.integer.search_field_max_length);
                        searchField.setSelection(Math.min(speechText.length(), MAX_LENGTH));
                    }
                }
            }
            if(getActivity().getIntent().getIntExtra("appWidgetId", -1) != -1) {
                // The widget extra is removed, so the delayed keyboard reopening happens only once
                // per widget launch.
                getActivity().getIntent().removeExtra("appWidgetId");
                // Show the keyboard again when launched from the widget
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) appContext.
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 700);
            }
        }
    }

    /**
     * Horizontal gaps depend on screen width: 55 dp from 790 dp, 18 dp from 620 dp, 10 dp from 480
     * dp, and none below that. Vertical gaps are added only at 790 dp or more on extra-large
     * screens.
     */
    public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        public int horizontalSpacing, verticalSpacing;
        public GridSpacingDecoration() {
            int widthDp = getResources().getConfiguration().screenWidthDp;

            if(widthDp >= 790) {
                horizontalSpacing = QSApplication.dpToPx(55.0F);

                if(getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE))
                    verticalSpacing = QSApplication.dpToPx(15.0F);
            } else if(widthDp >= 620) {
                // Adjust horizontal spacing between list elements due to variable screen width
                horizontalSpacing = QSApplication.dpToPx(18.0F);
            } else if(widthDp >= 480) {
                horizontalSpacing = QSApplication.dpToPx(10.0F);
            }
        }
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Splits the horizontal gap between the two columns, so the outer edges get none. In
            // left-to-right layouts with a 20 px gap, column 0 gets right = 20 - 20/2 = 10 and
            // column 1 gets left = 10 and right = 20 - 40/2 = 0. Right-to-left layouts mirror
            // this.
            int column = position % 2;

            // Set left and right space between columns - in RTL mode
            if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                outRect.right = column * horizontalSpacing / 2;
                outRect.left = horizontalSpacing - (column + 1) * horizontalSpacing / 2;
            } else {
                // Set left and right space between columns - in LTR mode
                outRect.left = column * horizontalSpacing / 2;
                outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / 2;
            }
            // Add top margin on second row
            if (position >= 2) {
                // Positions 0 and 1 form the first row of the two-column grid, so only the rows
                // after it get a top gap.
                outRect.top = verticalSpacing;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the drop-down and the overflow popup so neither is left attached while the screen
        // is paused.
        searchField.dismissDropDown();
        if(overflowMenu != null)
            overflowMenu.dismiss();
        SharedPreferences.Editor editor = prefs.edit();
        // The engine id is saved instead of the position, so a later change in engineOrder still
        // restores the same engine.
        lastChosenEnginePosition = engineAdapter.selectedPosition;
        int engineId = SearchEngineManager.engineOrder.get(lastChosenEnginePosition);
        editor.putInt("lastChosenSearchEngine", engineId).apply();
        if(engineAdapter.orderChanged) {
            List<Long> ids = new ArrayList<>();
            for (Integer id : SearchEngineManager.allEngineIds) { ids.add(id.longValue()); }
            // The id list is written as JSON by json-io, with the current language code appended
            // after it.
            String order = JsonWriter.objectToJson(ids) + SearchEngineManager.language;
            editor.putString("reorderedSearchEngines", order).apply();
        }
        // Removes the pending runs of all three loops, so nothing reposts while paused. Clearing
        // suggestionLoopActive also stops updateSuggestions and WarmUpTask.onPostExecute from
        // touching the UI.
        handler.removeCallbacks(suggestionListener);
        handler.removeCallbacks(suggestionsToggleRunnable);
        handler.removeCallbacks(warmUpRunnable);
        suggestionLoopActive = false;
        suggestionFetchTask.cancel(true);
        warmUpTask.cancel(true);

        // Detached here because it is attached again in onResume. Otherwise each resume would add
        // another copy.
        if(layoutListener != null)
            mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is still true on the first resume after onCreateView, so the loops are only
        // posted again after an onPause has stopped them.
        if(!suggestionLoopActive) {
            handler.postDelayed(suggestionListener, suggestionDelayMs);
            handler.postDelayed(suggestionsToggleRunnable, 600);
            suggestionLoopActive = true;
        }
        // onStop has already acted on this flag for the finished browser launch, so it is cleared
        // for the next one.
        if (browserLaunched) {
            browserLaunched = false;
        }
        if (layoutListener != null)
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /* Calculate if the virtual keyboard was toggled */
    public final class KeyboardVisibilityListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Treats the gap between the root view height and the visible display frame as the
         * keyboard height, and counts the keyboard as shown when pxToDp gives more than 200 dp. On
         * phones in landscape, the ad banner is hidden while the keyboard is up, and restored only
         * when no rate snackbar is shown or queued.
         */
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mainLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = mainLayout.getRootView().getHeight();
            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);
            // Convert pixels to DP to account for resolution
            float keypadHeightDP = QSApplication.pxToDp(keypadHeight);
            if (keypadHeightDP > 200.0F) {
                // Keyboard is shown
                keyboardVisible = true;
                if(keyboardButton != null)
                    keyboardButton.setImageResource(R.drawable.keyboard_hide_icon);
                if(QSApplication.isPhone && orientation == Configuration.ORIENTATION_LANDSCAPE)
                    adBanner.setVisibility(View.GONE);
            } else {
                // Keyboard is hidden
                keyboardVisible = false;
                if(keyboardButton != null)
                    keyboardButton.setImageResource(R.drawable.keyboard_show_icon);
                if(QSApplication.isPhone && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(snackbar == null) {
                        adBanner.setVisibility(adBannerVisibility());
                    }
                    // Show the banner again once the snackbar is no longer shown or queued
                    if(snackbar != null) {
                        boolean shownOrQueued = snackbar.isShownOrQueued();
                        if (!shownOrQueued) {
                            adBanner.setVisibility(adBannerVisibility());
                        }
                    }
                }
            }
        }
    }

    /**
     * Convenience method to check whether ads should be hidden.
     *
     * @return {@link View#VISIBLE} if ads should be shown,
     *      {@link View#INVISIBLE} if ads should be hidden.
     */
    public final int adBannerVisibility() {
        // INVISIBLE, unlike GONE, keeps the banner's space in the layout, so hiding ads does not
        // shift the rest of the screen.
        return DeviceCompatChecks.shouldHideAds(getContext()) ? View.INVISIBLE : View.VISIBLE;
    }

    /* Clear the search text after a search if enabled */
    @Override public void onStop() {
        // Clears the field only when the user enabled auto-clear and this stop followed a browser
        // launch, so stopping for any other reason keeps the text.
        super.onStop();
        if (prefs.getBoolean("autoClearText", false) && browserLaunched)
            searchField.setText("");
    }
}
