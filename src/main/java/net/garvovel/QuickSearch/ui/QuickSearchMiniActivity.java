/*
 * Runs the compact search bar: a text field with a suggestion dropdown, an engine picker in a
 * bubble popup, an overflow menu, a voice button, and a launcher that opens the query in a
 * browser. Typed text is polled by SuggestionWatcher every imeTimeoutDelay ms; a change starts a
 * SuggestionFetchTask, which fills SUGGEST_FETCHER off the main thread, and refreshSuggestions
 * then copies the results into the dropdown adapter. Picking an engine goes through
 * SearchEngineSelectionListener, which repoints the fetcher and updates the hint and icon.
 * OrientationListener watches device tilt and posts a LandscapeSwitchTask; the landscape
 * subclasses report back through setResult, and onActivityResult request code 4 handles that
 * result. Static flags carry rotation, keyboard and restore state between instances, so they must
 * be reset with resetSearchState when the user leaves.
 */
package net.garvovel.QuickSearch.ui;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentManager;

import com.appbrain.AppBrainBanner;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Random;

import search.SearchEngineHints;
import search.SearchEngineManager;
import search.SuggestFetcher;

import app.searchui.DialogSearchClickListener;
import app.searchui.SnackbarClickListener;
import app.searchui.DismissRunnable;
import app.searchui.AnimationEndListener;
import app.searchui.EngineLongClickListener;
import app.searchui.MenuItemAdapter;
import app.searchui.OverflowMenuItem;
import app.searchui.SearchEngineDataStore;
import app.searchui.SearchEngineListAdapter;
import app.searchui.SearchCallback;
import app.searchui.MiniSearchTextWatcher;
import app.searchui.KeyboardVisibilityListener;
import app.searchui.RateAppClickListener;
import app.searchui.ClearSearchClickListener;
import app.searchui.KeyboardToggleClickListener;
import app.searchui.SecondOverflowItemClickListener;
import app.searchui.OverflowItemClickListener;
import app.searchui.MiniPopupClickListener;
import app.searchui.MiniDropdownClickListener;
import app.searchui.MiniSearchClickListener;
import app.searchui.TapOnSuggestionsToggleButton;
import app.searchui.CloseActivityClickListener;
import app.searchui.MiniVoiceClickListener;

import analytics.Analytics;
import utils.DeviceCompatChecks;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.prefs.BitmapIoUtils;
import net.garvovel.QuickSearch.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearch.prefs.PreferencesActivity;
import net.garvovel.QuickSearch.widget.SearchWidgetUpdater;
import net.garvovel.QuickSearch.widget.WidgetStateManager;

public class QuickSearchMiniActivity extends BaseAppCompatActivity
		implements SuggestFetcher.SuggestListener, FeedbackDialogFragment.FeedbackDialogCallback {
	public AppBrainBanner adBanner;
	/**
	 * Mirrors the system auto-rotate setting; it is read after the delayed orientation setup and
	 * again on every system settings change.
	 */
	public static boolean accelerometerRotationOn;
	public ArrayAdapter<CharSequence> suggestionAdapter;
	public OrientationListener orientationListener;
	public PopupArrowUpdater arrowUpdater;
	public boolean isActive;
	/**
	 * Refreshed every 600 ms by PopupArrowUpdater from searchField.isPopupShowing();
	 * hideKeyboardAndShowDropdown reads it to decide whether to reopen the dropdown.
	 */
	public boolean popupShowing = false;
	/**
	 * A position in SearchEngineManager.engineOrder, not an engine id. It is refreshed from the
	 * adapter in onPause and in the retained-instance hook, and seeds the adapter and icon in
	 * onCreate.
	 */
	public int searchEnginePositionB4Rotate;
	public PopupWindow bubblePopup;
	public boolean keyboardVisible;
	public int imeAction = EditorInfo.IME_ACTION_DONE;
	public Button suggestionsToggleButton;
	public RotationSettingObserver settingsObserver;
	/**
	 * Tracks which glyph the suggestions toggle shows: 1 while the dropdown is closed, 2 while it
	 * is open. PopupArrowUpdater flips it only on a state change, so the button text is not
	 * rewritten every tick.
	 */
	public int suggestionsState;
	public boolean voiceSearchPending;
	public boolean searchLaunched;
	/**
	 * Loaded from numberOfSearchLaunches and bumped by each successful browser launch; the
	 * rate-app snackbar keys off its multiples.
	 */
	public int searchLaunchCount;
	public CustomAutoCompleteTextView searchField;
	public boolean useLogoSelector = false;
	/**
	 * -1 means no engine has been applied yet, so the next SearchEngineSelectionListener.onResult
	 * call runs even without force.
	 */
	public int lastEngineIndex = -1;
	public ImageButton engineFaviconButton;
	public ImageButton engineLogoButton;
	public ImageButton keyboardButton;
	public SearchEngineListAdapter searchEngineListAdapter;
	public ListView bubbleListView;
	public ListPopupWindow overflowMenuPopup;
	public PopupWindow fallbackMenuPopup;
	public ImageButton overflowButton;
	public final QuickSearchMiniActivity.SearchEngineSelectionListener SEARCH_ENGINE_SELECTION_LISTENER
			= new QuickSearchMiniActivity.SearchEngineSelectionListener();
	/**
	 * Created with the no-argument constructor while the activity is being instantiated on the
	 * main thread, so every runnable posted to it runs on the UI thread.
	 */
	public final Handler HANDLER = new Handler();
	public SharedPreferences prefs;
	public final SuggestFetcher SUGGEST_FETCHER = new SuggestFetcher();
	public final ArrayList<CharSequence> SUGGESTIONS = new ArrayList<>();
	/**
	 * Replaced with a fresh instance before each fetch, because an AsyncTask can execute only
	 * once.
	 */
	public QuickSearchMiniActivity.SuggestionFetchTask suggestionTask = new QuickSearchMiniActivity.SuggestionFetchTask();
	/**
	 * Number of leading entries in SUGGESTIONS that come from history; the row view shows a clock
	 * icon for those positions.
	 */
	public int histSize;
	public String orientationLabel;
	/**
	 * Final and executed from loadSearchEnginesTask, so it runs at most once per activity
	 * instance.
	 */
	public final QuickSearchMiniActivity.SearchEngineLoadTask SE_LOAD_TASK
			= new QuickSearchMiniActivity.SearchEngineLoadTask();
	public Snackbar ratingSnackbar;
	/**
	 * Delay before a detected landscape tilt triggers the switch; it is lowered to 20 ms once
	 * freeRotation is set.
	 */
	public static int orientationChangeDelay = 400;
	public static boolean isOrientationChangedFromPortrait;
	/** Set to true when the activity is recreated for a configuration change. */
	public static boolean keepStateOnNextOnCreate;
	/**
	 * Gate that lets only one landscape switch be queued. The listener clears it when it posts a
	 * switch, and goBackToPortraitActivity and resetSearchState set it again.
	 */
	public static boolean triggerReadyToDetectLandscape = true;
	public static boolean showKeyboardOnResume;
	/**
	 * True until the first onCreate of a launch consumes it. While true, that onCreate logs the
	 * launch origin and forces the keyboard open.
	 */
	public static boolean justStartedApp = true;
	/**
	 * Text saved before the settings screen opens. onCreate puts it back only if the settings
	 * restart happened less than 10 seconds earlier.
	 */
	public static String stringToRestoreOnCreate;
	/** Set when the locale was changed from a landscape activity. */
	public static boolean restoredOrDoingLocaleChange;
	/**
	 * Cleared when this instance was opened directly in landscape or runs on a tablet; while
	 * false, tilt is never turned into a switch.
	 */
	public static boolean portraitIsAllowedToDoLandscapeRotation = true;
	public static boolean freeRotation;
	/**
	 * Holds index 1 of the retained configuration array; it stays null on a fresh launch, and the
	 * delayed orientation setup tells the two cases apart by that.
	 */
	public Boolean portraitActivityFirstLaunchFlag = null;
	/**
	 * Polling period of SuggestionWatcher in ms; notifyChanged sets it back to 1000.
	 */
	public int imeTimeoutDelay = 1000;
	public final Runnable loadSearchEnginesTask = new Runnable() {
		@Override public final void run() {
			SE_LOAD_TASK.execute();
		}
	};
	/**
	 * Time of the last connectivity toast, used to space those toasts at least 5 seconds apart.
	 */
	public long toastTimeForCheckConnectivity = 0L;
	/**
	 * One listener is shared by every suggestion row; the row position arrives through the
	 * button's tag.
	 */
	public final QuickSearchMiniActivity.SuggestionInsertClickListener INSERT_TEXT_BUTTON_LISTENER
			= new QuickSearchMiniActivity.SuggestionInsertClickListener();

	/**
	 * Builds the UI and schedules the deferred work: suggestion polling after imeTimeoutDelay, the
	 * arrow updater after 600 ms, orientation setup after 1200 ms and engine data loading after
	 * 2000 ms. isActive is set last, so the delayed runnables and the onResume restart logic see a
	 * fully built screen.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this sits ahead of
		// the layout inflation below.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		// Opens the same file name the platform uses for an app's default preferences, so values
		// written by the settings screen are visible here.
		prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationLabel = "Landscape";
		} else {
			orientationLabel = "Portrait";
		}
		voiceSearchPending = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
		SUGGEST_FETCHER.listener = this;

		// The retained object from a configuration change is the Object[] returned by
		// onRetainCustomNonConfigurationInstance(); index 1 is the isOrientationChangedFromPortrait flag.
		Object[] values = (Object[]) getLastCustomNonConfigurationInstance();
		// Only index 1 is read here; index 0, the saved engine position, is not used by this
		// method.
		if (values != null)	{
			portraitActivityFirstLaunchFlag = (Boolean) values[1];
		}

		// -1 marks a launch that did not come from a widget.
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Must run after prefs is assigned, because its last fallback reads
		// lastChosenSearchEngine.
		selectInitialEngine(appWidgetId);

		if (prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
			imeAction = EditorInfo.IME_ACTION_SEARCH;
		} else {
			imeAction = EditorInfo.IME_ACTION_DONE;
		}

		final boolean appLaunchedFromWidget = appWidgetId != -1;

		QSApplication.logMessage(this.getClass().getSimpleName()
				+ ".onCreate(). [Mini UI, " + orientationLabel
				+ "] savedInstanceState = " + (savedInstanceState == null ? "null" : "active")
				+ ". appLaunchedFromWidget = " + appLaunchedFromWidget
				+ ", voiceSearchButtonPressedOnWidget = " + voiceSearchPending);

		// Origin labels are checked in a fixed order. For example, a widget voice tap carries both
		// a widget id and the voice flag, and is logged as From_Widget_Voice.
		if (justStartedApp) {
			final String ORIGIN_EVENT_LABEL;
			// Determines if app is launched from home screen button or widget. 
			if (voiceSearchPending) {
				ORIGIN_EVENT_LABEL = "From_Widget_Voice";
			} else if (appLaunchedFromWidget) {
				ORIGIN_EVENT_LABEL = "From_Widget_Search";
			} else if (Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
				ORIGIN_EVENT_LABEL = "From_Home_Long_Press";
			} else if (getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
				ORIGIN_EVENT_LABEL = "From_Text_Selection_Menu";
			} else {
				ORIGIN_EVENT_LABEL = "From_App_Icon";
			}
			// Position 0 of the locale chooser means no custom locale, so only the plain event is
			// logged.
			int localeChooserPos = prefs.getInt("customLocaleListPosition", 0);
			if (localeChooserPos > 0) {
				Locale locale = LocaleChooserActivity.LocaleListFragment.LocaleUtils
						.getLocale(this, localeChooserPos);
				Analytics.logEventWithDetail("App_Launched", ORIGIN_EVENT_LABEL, "Custom_Locale: " + locale);
			} else {
				Analytics.logEvent("App_Launched", ORIGIN_EVENT_LABEL);
			}
		}

		setContentView(R.layout.mini_search_layout);

		searchField = (CustomAutoCompleteTextView) findViewById(R.id.search_field);
		searchField.setDropDownBackgroundResource(R.drawable.popup_background_transparent_shape_with_shadow);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			View searchBox = findViewById(R.id.combined_search_field);
			int accentColor = prefs.getInt("chooseAccentColorPref"
					, ContextCompat.getColor(this, R.color.accent_vivid_green));
			// mutate() gives this view its own drawable state, so the accent tint does not spread
			// to other views sharing the same background.
			searchBox.getBackground().mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		}
		// Runs after imeAction is set above, because the IME options are built from it.
		setupSearchField();

		searchField.requestFocus();
		searchField.addTextChangedListener(new MiniSearchTextWatcher(this));

		setupSuggestions();

		// If the 10-second window has passed, the saved text is neither applied nor cleared here.
		if (stringToRestoreOnCreate != null
				&& System.currentTimeMillis()
				- PreferencesActivity.PreferencesFragment.lastRestartMillis < 10000L) {

			searchField.setText(stringToRestoreOnCreate);
			searchField.setSelection(stringToRestoreOnCreate.length());
			stringToRestoreOnCreate = null;
		}

		// The locale-change restart puts the current text in this extra so it survives the
		// restart.
		String typedText = getIntent().getStringExtra("lastTypedTextInSearchField");
		if (typedText != null && typedText.length() > 0) {
			searchField.setText(typedText);
			searchField.setSelection(typedText.length());
		}

		// Runs after the restores above, so text selected in another app replaces them. The cursor
		// is clamped to search_field_max_length so it never points past a limit-length field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int maxLength = getResources().getInteger(R.integer.search_field_max_length);
			CharSequence str = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
			if (str != null) {
				searchField.setText(str);
				searchField.setSelection(Math.min(str.length(), maxLength));
			}
		}

		// The keyboard is forced open only on the first creation of a launch; recreations keep
		// whatever state the window had.
		int softInputMode = justStartedApp ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				: WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
		getWindow().setSoftInputMode(softInputMode);
		justStartedApp = false;

		// bubblePopup doubles as the marker that onCreate got this far: onResume and onPause
		// return early while it is null.
		bubblePopup = new PopupWindow(this);
		// Being focusable lets the popup take key events, such as back, while it is open.
		bubblePopup.setFocusable(true);
		bubblePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		TypedArray attributes = obtainStyledAttributes(new int[] {R.attr.bubble_popup_background});
		Drawable bkg = attributes.getDrawable(0);
		bubblePopup.setBackgroundDrawable(bkg);
		// The TypedArray is recycled once the drawable has been read, as the styled-attributes API
		// expects.
		attributes.recycle();

		arrowUpdater = new QuickSearchMiniActivity.PopupArrowUpdater();
		suggestionWatcher = new QuickSearchMiniActivity.SuggestionWatcher();
		// The watcher is also the dropdown's item-click listener, so a picked suggestion and the
		// polling loop share its suggestionPicked flag.
		HANDLER.postDelayed(suggestionWatcher, imeTimeoutDelay);
		HANDLER.postDelayed(arrowUpdater, 600);
		searchField.setOnItemClickListener(suggestionWatcher);
		suggestionsState = 1;

		findViewById(R.id.voice_button).setOnClickListener(new MiniVoiceClickListener(this));

		adBanner = (AppBrainBanner) findViewById(R.id.appbrain_banner_ad);

		if(DeviceCompatChecks.isAtRiskOfFreezing(this)) {
			QSApplication.logMessage("App is at risk of freezing.");
		}
		if (DeviceCompatChecks.shouldHideAds(this)) {
			adBanner.setVisibility(View.INVISIBLE);
		}

		// The rate snackbar shows only if it was never clicked, at least one search was launched,
		// the count is a multiple of 6 (4 under Arabic), and the device is not a phone in
		// landscape. For example, 12 launches shows it, and so do 8 under Arabic.
		int numberOfClicks = prefs.getInt("numberOfTimesSnackbarClicked", 0);
		searchLaunchCount = prefs.getInt("numberOfSearchLaunches", 0);
		final boolean IS_PHONE_IN_LANDSCAPE = QSApplication.isPhone
				&& orientationLabel.equals("Landscape");
		int showAtNthSearchLaunch = Locale.getDefault().getLanguage().equals("ar")
				? 4 : 6;

		boolean showRateSnackbar = numberOfClicks == 0
				&& searchLaunchCount > 0
				&& searchLaunchCount % showAtNthSearchLaunch == 0
				&& !IS_PHONE_IN_LANDSCAPE;

		if (showRateSnackbar) {
			Random random = new Random();
			// randomPick is 0–2, and on screens 400 dp wide or less a 2 becomes 3. The prompt
			// array therefore needs at least four entries; for example, width 360 with pick 2
			// shows message index 3.
			int randomPick = random.nextInt(3);
			String[] messages = getResources().getStringArray(R.array.rate_app_snackbar_prompt);
			// From 20 launches on, the action labels come from the never-show set, and
			// SnackbarClickListener is told so.
			boolean showOptionToNeverShowSnackbar = searchLaunchCount >= 20;
			String[] buttonLabels = (showOptionToNeverShowSnackbar)
					? getResources().getStringArray(R.array.never_show_rate_app_popup)
					: getResources().getStringArray(R.array.close_popup);
			if (randomPick == 2
					&& getResources().getConfiguration().screenWidthDp <= 400) {
				randomPick = 3;
			}

			ratingSnackbar = Snackbar.make(findViewById(android.R.id.content)
					, messages[randomPick], Snackbar.LENGTH_INDEFINITE);
			// The marquee only scrolls while the TextView is selected, which is why
			// setSelected(true) follows.
			TextView snackbarText = (TextView) ratingSnackbar.getView().findViewById(R.id.snackbar_text);
			snackbarText.setMaxLines(1);
			snackbarText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			snackbarText.setHorizontallyScrolling(true);
			snackbarText.setSelected(true);
			snackbarText.setMarqueeRepeatLimit(2);
			// A separate 0–2 pick, so each label array needs at least three entries.
			int buttonLabelRandomPick = random.nextInt(3);
			ratingSnackbar.setAction(buttonLabels[buttonLabelRandomPick]
					, new SnackbarClickListener(this, showOptionToNeverShowSnackbar));
			View layout = ratingSnackbar.getView();
			layout.setPadding(0, 0, 0, 0);
			layout.setBackgroundColor(Color.BLACK);
			// A tap on the bar body goes to RateAppClickListener; the action button has its own
			// listener.
			layout.setOnClickListener(new RateAppClickListener(this));
			ratingSnackbar.show();
		}

		setupOverflowMenu();

		// Whichever selector the inflated layout contains is used. A missing favicon button means
		// the logo button is expected, and useLogoSelector routes all icon updates to it.
		engineFaviconButton = (ImageButton) findViewById(R.id.searchEngineFaviconSelectorButton);
		if (engineFaviconButton == null) {
			engineLogoButton = (ImageButton) findViewById(R.id.searchEngineLogoSelectorButton);
			useLogoSelector = true;
		}

		// Also records this position in lastEngineIndex, so the first selection callback for the
		// same position is skipped unless forced.
		updateEngineIcon(searchEnginePositionB4Rotate);

		ImageButton buttonToOpenSearchEngineSelectionBubblePopup = useLogoSelector ? engineLogoButton : engineFaviconButton;
		buttonToOpenSearchEngineSelectionBubblePopup.setOnClickListener(new MiniDropdownClickListener(this));
		buttonToOpenSearchEngineSelectionBubblePopup.setOnLongClickListener(new EngineLongClickListener(this));

		// Button to clear search field text.
		findViewById(R.id.clear_text_button).setOnClickListener(new ClearSearchClickListener(this));

		suggestionsToggleButton = (Button) findViewById(R.id.show_suggestions_button);
		suggestionsToggleButton.setOnClickListener(new TapOnSuggestionsToggleButton(this));

		findViewById(R.id.search_button).setOnClickListener(new MiniSearchClickListener(this));

		bubbleListView = new ListView(this);
		searchEngineListAdapter = new SearchEngineListAdapter(this, searchEnginePositionB4Rotate
				, false, bubbleListView, R.layout.bubble_list_row_search_engine);
		searchEngineListAdapter.selectionListener = SEARCH_ENGINE_SELECTION_LISTENER;
		bubbleListView.setDivider(null);
		bubbleListView.setDividerHeight(0);
		bubbleListView.setAdapter(searchEngineListAdapter);
		searchEngineListAdapter.miniActivity = this;

		bubbleListView.setOnItemClickListener(searchEngineListAdapter);
		bubbleListView.setOnItemLongClickListener(searchEngineListAdapter);

		// The popup height fits 6 rows on screens at least 790 dp tall, otherwise 4, plus 24 dp.
		// For 4 rows that is 48 × 4 + 24 = 216 dp, converted to pixels.
		float visibleItemCount = getResources().getConfiguration().screenHeightDp >= 790
				? 6.0F
				: 4.0F;
		// The constant is passed directly as both measure specs, which encodes size 0 with mode
		// UNSPECIFIED; the list then measures at its natural width and sets the popup width.
		bubbleListView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		bubblePopup.setWidth(bubbleListView.getMeasuredWidth());
		int itemHeight = QSApplication.dpToPx(48.0F);
		int extraHeight = QSApplication.dpToPx(24.0F);
		bubblePopup.setHeight(Math.round(itemHeight * visibleItemCount) + extraHeight);
		bubblePopup.setContentView(bubbleListView);
		if (isRightToLeft()) {
			bubblePopup.setAnimationStyle(R.style.Animation_BubblePopupFromTopRight);
		} else {
			bubblePopup.setAnimationStyle(R.style.Animation_BubblePopupFromTopLeft);
		}

		// engineOrder maps a list position to an engine id; the fetcher and the hint both take the
		// id.
		int engineId = SearchEngineManager.engineOrder.get(searchEnginePositionB4Rotate);
		SUGGEST_FETCHER.selectConfig(engineId);
		searchField.setHint(SearchEngineHints.getSearchLabel(this, engineId));

		keyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
		if (keyboardButton != null) {
			keyboardButton.setOnClickListener(new KeyboardToggleClickListener(this));
		}
		View transparentArea = findViewById(R.id.transparent_area);
		transparentArea.setOnClickListener(new CloseActivityClickListener(this));
		transparentArea.getViewTreeObserver().addOnGlobalLayoutListener(
				new KeyboardVisibilityListener(this, transparentArea));

		// Deferred orientation setup, skipped if the activity was paused first. Rotation is
		// disallowed when a landscape instance was opened directly, or came back with a false
		// retained flag, instead of being switched from portrait. Tablets are always excluded.
		HANDLER.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isActive) {
					keepStateOnNextOnCreate = false;

					if (portraitActivityFirstLaunchFlag == null
							&& !isOrientationChangedFromPortrait
							&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						portraitIsAllowedToDoLandscapeRotation = false;
					}
					if (portraitActivityFirstLaunchFlag != null && !portraitActivityFirstLaunchFlag
							&& !isOrientationChangedFromPortrait
							&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						portraitIsAllowedToDoLandscapeRotation = false;
					}

					if (QSApplication.isTablet) {
						portraitIsAllowedToDoLandscapeRotation = false;
					}

					if (portraitIsAllowedToDoLandscapeRotation) {
						settingsObserver = new QuickSearchMiniActivity.RotationSettingObserver(HANDLER);
						getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsObserver);
						// If the setting is missing, accelerometerRotationOn keeps its previous
						// static value.
						try {
							accelerometerRotationOn = android.provider.Settings.System.getInt(getContentResolver(),
									Settings.System.ACCELEROMETER_ROTATION) == 1;
						} catch (Settings.SettingNotFoundException e) {
							e.printStackTrace();
						}
						orientationListener = new QuickSearchMiniActivity.OrientationListener(QuickSearchMiniActivity.this);
						updateOrientationListener();
					}
				}
			}
		}, 1200);

		HANDLER.postDelayed(loadSearchEnginesTask, 2000);

		// The extra is removed so code reading this intent later does not start voice input again.
		if (voiceSearchPending) {
			getIntent().removeExtra("voiceSearchButtonPressed");
			startVoiceSearch();
		}

		isActive = true;
	}

	/**
	 * Marks that the next onCreate follows a configuration change, and retains [engine position,
	 * isOrientationChangedFromPortrait]; onCreate reads index 1.
	 */
	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		keepStateOnNextOnCreate = true;
		if (searchEngineListAdapter != null) {
			searchEnginePositionB4Rotate = searchEngineListAdapter.selectedPosition;
		}
		return new Object[]{searchEnginePositionB4Rotate, isOrientationChangedFromPortrait};
	}

	/**
	 * Callback from SuggestFetcher.SuggestListener; it only restores the default polling period.
	 */
	@Override
	public final void notifyChanged() {
		imeTimeoutDelay = 1000;
	}

	/**
	 * Registered on the whole Settings.System tree with descendants, so any system setting change
	 * re-reads the auto-rotate value and re-applies the listener state.
	 */
	public final class RotationSettingObserver extends ContentObserver {

		public RotationSettingObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try {
				accelerometerRotationOn = android.provider.Settings.System.getInt(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION) == 1;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			updateOrientationListener();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEYBOARD_WAS_VISIBLE", keyboardVisible);
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Feeds both fields, so onResume reopens the keyboard 700 ms after a recreation that had
		// it visible.
		showKeyboardOnResume = keyboardVisible = savedInstanceState.getBoolean("KEYBOARD_WAS_VISIBLE");
	}

	@Override
	public final void onResume() {
		super.onResume();
		QSApplication.logMessage(getClass().getSimpleName() + ".onResume()");
		if (bubblePopup == null) {
			return;
		}

		// The listener runs only while auto-rotate is on and this instance may rotate; onPause
		// disables it again.
		if (orientationListener != null
				&& accelerometerRotationOn
				&& portraitIsAllowedToDoLandscapeRotation) {
			orientationListener.enable();
		}

		// Re-registers the observer that onPause removed. On the first resume it is still null,
		// because the delayed setup in onCreate registers it.
		if (settingsObserver != null) {
			getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
					settingsObserver);
		}

		// Restarts the polling loops that onPause cancelled; the first resume skips this because
		// onCreate already set isActive.
		if (!isActive) {
			HANDLER.postDelayed(suggestionWatcher, imeTimeoutDelay);
			HANDLER.postDelayed(arrowUpdater, 600);
			isActive = true;
		}
		if (showKeyboardOnResume) {
			showKeyboardOnResume = false;
			HANDLER.postDelayed(new Runnable() {
				@Override
				public void run() {
					showSoftKeyboard(QuickSearchMiniActivity.this);
				}
			}, 700);
		}

		// onStop has already read this flag for auto-clear, so clearing it here keeps one launch
		// from clearing the field twice.
		if (searchLaunched) {
			searchLaunched = false;
		}

	}

	/**
	 * Closes all popups, persists the selected engine as an id under lastChosenSearchEngine, and
	 * stops every timer and task. Cancelled AsyncTasks skip onPostExecute, so no results reach a
	 * paused screen.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		QSApplication.logMessage(getClass().getSimpleName() + ".onPause()");
		if (bubblePopup == null) {
			return;
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (settingsObserver != null) {
			getContentResolver().unregisterContentObserver(settingsObserver);
		}
		bubblePopup.dismiss();
		// Both menu popups exist once setupOverflowMenu has run in onCreate, which happens before
		// bubblePopup could be checked here.
		overflowMenuPopup.dismiss();
		fallbackMenuPopup.dismiss();
		searchField.dismissDropDown();

		searchEnginePositionB4Rotate = searchEngineListAdapter.selectedPosition;
		prefs.edit().putInt("lastChosenSearchEngine"
				, SearchEngineManager.engineOrder.get(searchEnginePositionB4Rotate))
				.apply();

		HANDLER.removeCallbacks(suggestionWatcher);
		HANDLER.removeCallbacks(arrowUpdater);
		HANDLER.removeCallbacks(loadSearchEnginesTask);
		suggestionTask.cancel(true);
		SE_LOAD_TASK.cancel(true);
		isActive = false;
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (prefs == null) {
			return;
		}
		// The field is cleared only when the stop follows a browser launch and autoClearText is
		// on.
		if (prefs.getBoolean("autoClearText", false) && searchLaunched) {
			searchField.setText("");
		}
	}

	/**
	 * Drops the saved text and resets the shared flags. In a landscape instance this also sets
	 * result 4, which makes the portrait caller finish too.
	 */
	@Override
	public final void onBackPressed() {
		QSApplication.logMessage(getClass().getSimpleName() + ".onBackPressed()");
		stringToRestoreOnCreate = null;
		resetSearchState();
		finish();
	}

	/**
	 * Handles a relaunch of a running instance. selectInitialEngine still reads getIntent(), which
	 * is not replaced here, so only the widget id comes from the new intent.
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		QSApplication.logMessage(this.getClass().getSimpleName()
				+ ".onNewIntent(). Mini UI. App relaunched from widget = "
				+ (appWidgetId != -1));

		// Reached while finishing, the adapter may already be gone; the event is recorded to
		// Crashlytics instead of touching it.
		if (isFinishing()) {
			Throwable error = new Throwable("Prevented NullPointerException in onNewIntent(). " +
					"searchEngineListAdapter = " + (searchEngineListAdapter == null ? "null" : "active"));
			FirebaseCrashlytics.getInstance().recordException(error);
			return;

		}

		if (appWidgetId != -1) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			selectInitialEngine(appWidgetId);
			searchEngineListAdapter.selectItem(searchEnginePositionB4Rotate, true);
			voiceSearchPending = intent.getBooleanExtra("voiceSearchButtonPressed", false);
			if (voiceSearchPending) {
				// The flag is removed from the original intent, not from the one passed in.
				getIntent().removeExtra("voiceSearchButtonPressed");
				startVoiceSearch();
			}
		}
	}

	/**
	 * Reloads the engine list, which may change with the new configuration, and reselects by the
	 * saved engine id. An id no longer in the order falls back to position 0.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		SearchEngineManager.initialize(this);
		suggestionAdapter.notifyDataSetChanged();

		int mostRecentlyUsedEngine = prefs.getInt("lastChosenSearchEngine", 0);
		searchEnginePositionB4Rotate = SearchEngineManager.engineOrder.indexOf(mostRecentlyUsedEngine);
		if (searchEnginePositionB4Rotate == -1) {
			searchEnginePositionB4Rotate = 0;
		}
		QSApplication.logMessage("QuickSearchMiniActivity.onConfigurationChanged()" +
				", lastChosenSearchEnginePosition = " + searchEnginePositionB4Rotate +
				", search Engine ID = " + mostRecentlyUsedEngine);

		// Clearing lastEngineIndex makes the selection callback treat the position as new.
		lastEngineIndex = -1;
		searchEngineListAdapter.selectItem(searchEnginePositionB4Rotate, true);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent e) {
		// Key-up events are swallowed while the activity is paused or not yet set up.
		if (!isActive) {
			return false;
		}
		return super.onKeyUp(keyCode, e);
	}

	@Override
	@SuppressLint("RestrictedApi")
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// setOptionalIconsVisible is a restricted appcompat API, hence the lint suppression; it
		// makes menu icons appear.
		if (menu instanceof MenuBuilder) {
			MenuBuilder extendedMenu = (MenuBuilder) menu;
			extendedMenu.setOptionalIconsVisible(true);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; only handleMenuItem decides whether the item was
		// consumed.
		super.onOptionsItemSelected(item);
		return handleMenuItem(item.getItemId());
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1 settings, 2 locale chooser, 3 history, 4 return from a landscape
		// instance, 6 voice recognition.
		switch (requestCode) {
			case 1:
				if (data != null
						&& data.getBooleanExtra("switchSearchEnginesOnOrOff", false)) {
					int se = prefs.getInt("lastChosenSearchEngine", 0);
					searchEngineListAdapter.refreshSelection(se);
				}
				// Settings may have changed the keyboard action, so the field and menu are rebuilt
				// and HTTPS handling is refreshed.
				if (prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
					imeAction = EditorInfo.IME_ACTION_SEARCH;
				} else {
					imeAction = EditorInfo.IME_ACTION_DONE;
				}
				setupSearchField();
				setupOverflowMenu();
				SearchEngineManager.updateHttps();
				break;
			case 2:
				if (data == null) {
					break;
				}
				// The locale chooser returns the new list position as resultCode and the old one
				// as an extra. For example, old 0 and resultCode 3 compare getLocale(0) with
				// getLocale(3).
				int prevID = data.getIntExtra("PREVIOUS_LOCALE_LIST_POSITION", 0);

				Locale mostRecentlyUsedLocale =
						LocaleChooserActivity.LocaleListFragment.LocaleUtils.getLocale(this, prevID);
				Locale newLocale = LocaleChooserActivity.LocaleListFragment.LocaleUtils.getLocale(this, resultCode);

				if (newLocale != null && !mostRecentlyUsedLocale.equals(newLocale)) {
					String message = "Internal_Locale_Changed. Old = " + mostRecentlyUsedLocale
							+ ", New = " + newLocale;
					Analytics.logEvent("Internal_Locale_Changed", "Old = " + mostRecentlyUsedLocale
							+ ", New = " + newLocale);
					QSApplication.logMessage(message);

					// On M and below, the new locale is written straight into the base resources
					// before the restart.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
						Locale.setDefault(newLocale);
						Configuration config = getBaseContext().getResources().getConfiguration();
						Configuration newConfig = new Configuration( config);
						newConfig.locale = newLocale;
						newConfig.setLayoutDirection(newLocale);
						getBaseContext().getResources().updateConfiguration(newConfig,
								getBaseContext().getResources().getDisplayMetrics());
					}

					if (isLandscapeActivity()) {
						restoredOrDoingLocaleChange = true;
					}
					SearchEngineManager.initialize(getApplicationContext());
					// Restarts with the same intent, dropping the saved engine position so
					// selectInitialEngine falls back to prefs, and carrying the typed text for
					// onCreate to put back.
					Intent intent = getIntent();
					intent.removeExtra("searchEnginePositionB4Rotate");
					intent.putExtra("lastTypedTextInSearchField", searchField.getText().toString());
					finish();
					startActivity(intent);

					SearchWidgetUpdater.updateWidgets(getApplicationContext());
				}
				break;
			case 3:
				if (resultCode == RESULT_OK
						&& data != null) {
					String selectedString = data.getStringExtra("searchQuery");
					searchField.setText(selectedString);
					searchField.setSelection(selectedString.length());

					int engineID = data.getIntExtra("searchEngineID", 0);
					// The engine from history is selected only if it is still in the current
					// order.
					int pos = SearchEngineManager.engineOrder.indexOf(engineID);

					if (pos != -1) {
						searchEngineListAdapter.selectItem(pos, true);
					}
				}
				break;
			case 4:
				// Result 4 means the landscape instance was left for good, so this one closes
				// without an animation and the next launch counts as fresh.
				if (resultCode == 4) {
					justStartedApp = true;
					finish();
					overridePendingTransition(0, 0);
				} else if (data != null) {
					String restoredString = data.getStringExtra("lastTypedTextInSearchField");
					int restoredEnginePosition = data.getIntExtra("searchEnginePositionB4Rotate", -1);
					if (restoredString != null) {
						searchField.setText(restoredString);
						searchField.setSelection(restoredString.length());
					}
					// force is false here, so the selection is skipped if that position is already
					// applied.
					if (restoredEnginePosition != -1) {
						searchEngineListAdapter.selectItem(restoredEnginePosition, false);
					}
					setupOverflowMenu();
				}
				// A locale change made in landscape returns no data; the portrait instance then
				// rebuilds the menu and, if text is present, reapplies the engine or refreshes the
				// selection when the saved position is out of range.
				if (data == null && restoredOrDoingLocaleChange) {
					restoredOrDoingLocaleChange = false;
					if (!isLandscapeActivity()) {
						setupOverflowMenu();
						if (searchField.getText().toString().length() != 0) {
							if (searchEnginePositionB4Rotate < SearchEngineManager.engineOrder.size()) {
								SEARCH_ENGINE_SELECTION_LISTENER.onResult(searchEnginePositionB4Rotate
										, true);
							} else {
								searchEngineListAdapter.refreshSelection(0);
							}
						}
					}
				}
				break;
			case 6: // Voice search
				if (resultCode == RESULT_OK && data != null) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches != null && matches.size() > 0) {
						// Only the first, best-ranked match is used, and an empty one leaves the
						// field unchanged.
						String match = matches.get(0);
						if (match.length() > 0) {
							searchField.setText(match);
							int maxLength = getResources().getInteger(R.integer.search_field_max_length);
							searchField.setSelection(Math.min(match.length(), maxLength));
						}
					}
				}
				// Voice input started from the widget ends with the keyboard shown on the next
				// resume.
				if (voiceSearchPending) {
					voiceSearchPending = false;
					showKeyboardOnResume = true;
				}
				break;
		}
	}

	/** Handles clicks on menu items.
	 *
	 * @param selectedItem id of menu item that was tapped
	 * @return if valid item id was passed*/
	public final boolean handleMenuItem(int selectedItem) {
		boolean itemIdFound = true;
		// The current keyboard state is captured, so it is restored when the launched screen
		// returns.
		showKeyboardOnResume = keyboardVisible;
		switch (selectedItem) {
			case R.id.menu_settings:
				Intent intent = new Intent().setClass(this, PreferencesActivity.class);
				// The text is saved in a static field because a settings change may recreate this
				// activity; onCreate restores it within 10 seconds.
				if (searchField.getText().length() > 0) {
					stringToRestoreOnCreate = searchField.getText().toString();
				} else {
					stringToRestoreOnCreate = null;
				}
				startActivityForResult(intent, 1);
				break;
			case R.id.menu_send_feedback:
				FragmentManager fm = getSupportFragmentManager();
				FeedbackDialogFragment inputDialog = new FeedbackDialogFragment();
				inputDialog.setArguments(new Bundle());
				inputDialog.listener = this;
				inputDialog.show(fm, "dialogSF");
				break;
			case R.id.menu_change_locale:
				Intent i = new Intent().setClass(this, LocaleChooserActivity.class);
				startActivityForResult(i, 2);
				break;
			case R.id.menu_view_history:
				Intent historyIntent = new Intent().setClass(this, RecentSearchHistoryActivity.class);
				startActivityForResult(historyIntent, 3);
				break;
			default:
				itemIdFound = false;
		}

		return itemIdFound;
	}

	/**
	 * Picks the start position in this order: widget engine (unless typed text shows a locale
	 * restart), restored position, last used engine id, position of engine id 0, and finally
	 * position 0. For example, with order [3,0,5] and last id 5 the result is 2; with last id 9
	 * the loop ends without a match and gives 1.
	 */
	public final void selectInitialEngine(int appWidgetId) {
		int restoredPosition = getIntent().getIntExtra("searchEnginePositionB4Rotate", -1);
		String typedText = getIntent().getStringExtra("lastTypedTextInSearchField");

		if (appWidgetId != -1 && typedText == null) {
			searchEnginePositionB4Rotate = WidgetStateManager.findEngineIndex(appWidgetId);
		}

		else if (restoredPosition != -1) {
			searchEnginePositionB4Rotate = restoredPosition;
		}

		else {
			int lastUsedEngineId = prefs.getInt("lastChosenSearchEngine", 0);
			int indexWithMatchingId = -1;
			int firstIndexIfNotFound = 0;
			// The loop stops at the first id match; positions after it are never scanned for id 0,
			// which no longer matters once a match exists.
			for (int i = 0; indexWithMatchingId == -1
					&& i < SearchEngineManager.engineOrder.size(); i++) {

				int idAtPosition = SearchEngineManager.engineOrder.get(i);
				if (idAtPosition == lastUsedEngineId) {
					indexWithMatchingId = i;
				}
				if (idAtPosition == 0) {
					firstIndexIfNotFound = i;
				}
			}
			searchEnginePositionB4Rotate = indexWithMatchingId != -1
					? indexWithMatchingId : firstIndexIfNotFound;
		}
	}

	/**
	 * Safe to call again, as the settings result does: the editor listener is created once and
	 * reused, and only the input type and IME options are re-applied.
	 */
	public final void setupSearchField() {
		if (editorActionListener == null) {
			editorActionListener = new QuickSearchMiniActivity.TapOnSearchKeyOnKeyboard();
		}
		searchField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The field is narrow between the bar's buttons: text and hint scroll on one line.
		searchField.setHorizontallyScrolling(true);
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its fullscreen editor, for
		// example in landscape.
		searchField.setImeOptions(imeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchField.setOnEditorActionListener(editorActionListener);
	}

	public SuggestionWatcher suggestionWatcher;
	public TextView.OnEditorActionListener editorActionListener;

	/**
	 * Request code 6 brings the result back to onActivityResult. The language tag comes from the
	 * default locale with underscores turned into hyphens, for example en_US becomes en-US.
	 */
	public final void startVoiceSearch() {
		Intent intentSpeech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intentSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		String languageCode = Locale.getDefault().toString().replace('_','-');
		intentSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode);

		int voiceIntentEngine = SearchEngineManager.engineOrder.get(searchEngineListAdapter.selectedPosition);
		intentSpeech.putExtra(RecognizerIntent.EXTRA_PROMPT
				, getString(R.string.speak_your_search) + SearchEngineManager.getName(voiceIntentEngine));

		// Remembers the keyboard state so it can come back after the recognizer closes.
		showKeyboardOnResume = keyboardVisible;
		try {
			startActivityForResult(intentSpeech, 6);
		} catch (ActivityNotFoundException | NullPointerException e) {
			Toast.makeText(QuickSearchMiniActivity.this, R.string.google_voice_search_app_missing,
					Toast.LENGTH_LONG).show();
		}
	}

	public final boolean isRightToLeft() {
		return getResources().getConfiguration().getLayoutDirection()
				== View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Applies an engine position from the bubble list. It is skipped if the position is already
	 * active unless force is set; otherwise it repoints the fetcher, hint and icon, and refetches
	 * suggestions for any non-empty query.
	 */
	public final class SearchEngineSelectionListener implements SearchCallback {

		@Override
		public final void onResult(int position, boolean force) {
			if (lastEngineIndex != position || force) {
				lastEngineIndex = position;
				int engineId = SearchEngineManager.engineOrder.get(position);
				SUGGEST_FETCHER.selectConfig(engineId);
				searchField.setHint(SearchEngineHints.getSearchLabel(QuickSearchMiniActivity.this, engineId));
				updateEngineIcon(position);

				String query = searchField.getText().toString();
				if (query.length() != 0) {
					suggestionTask.cancel(true);
					suggestionTask = new SuggestionFetchTask();
					suggestionTask.execute(query);
				}

				// DismissRunnable runs 200 ms later, after the selection has been drawn.
				HANDLER.postDelayed(new DismissRunnable(QuickSearchMiniActivity.this), 200);
			}
		}
	}

	/**
	 * The dropdown is reopened 300 ms later, once the keyboard has closed, and only if the last
	 * arrow poll saw it open and the activity is still active.
	 */
	public final void hideKeyboardAndShowDropdown() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		HANDLER.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (popupShowing && isActive) {
					searchField.showDropDown();
				}
			}
		}, 300);
	}

	/**
	 * A hardware Enter arrives twice with an event: the down is consumed and the up falls through,
	 * so one key press acts once. IME_ACTION_UNSPECIFIED then follows the configured imeAction.
	 */
	private class TapOnSearchKeyOnKeyboard implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				}
			}
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && imeAction == EditorInfo.IME_ACTION_SEARCH)) {

				launchSearchInBrowser(QuickSearchMiniActivity.this, searchField.getText().toString(), true,
						"From_Keyboard_Search_Button");
				return true;
			} else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
					&& imeAction == EditorInfo.IME_ACTION_DONE) {
				hideKeyboardAndShowDropdown();
				return true;
			}

			return false;
		}
	}

	/**
	 * Reposts itself every 600 ms until onPause removes it, keeping the toggle arrow in step with
	 * the dropdown.
	 */
	public final class PopupArrowUpdater implements Runnable {
		@Override
		public final void run() {
			popupShowing = searchField.isPopupShowing();
			if (popupShowing && suggestionsState == 1) {
				suggestionsToggleButton.setText("\u25b2");
				suggestionsState = 2;
			}
			if (!popupShowing && suggestionsState == 2) {
				suggestionsToggleButton.setText("\u25bc");
				suggestionsState = 1;
			}
			HANDLER.postDelayed(arrowUpdater, 600);
		}
	}

	/**
	 * Converts raw sensor angles into a landscape switch or a return to portrait. lastAngle -1234
	 * means there is no previous reading to smooth against.
	 */
	public final class OrientationListener extends OrientationEventListener {
		public int lastAngle = -1234;
		public final QuickSearchMiniActivity activity;

		public OrientationListener(QuickSearchMiniActivity activity) {
			super(activity);
			this.activity = activity;
		}
		@Override
		public final void onOrientationChanged(int angle) {
			if (angle == ORIENTATION_UNKNOWN) {
				return;
			}

			// Near upside-down readings (176–184°) are ignored and reset smoothing, so the wrap
			// between 180 and -180 cannot fake a swing.
			if (angle > 175 && angle < 185) {
				lastAngle = -1234;
				return;
			}

			// Maps angles to -179..180; for example 270 becomes -90.
			if (angle > 180) {
				angle = angle - 360;
			}

			if (lastAngle == -1234) {
				lastAngle = angle;
			}
			// Moves 0.47368421 of the way from the last angle. From 0, a reading of 90 gives 42; a
			// second 90 gives 42 + 0.474 × 48 ≈ 64, which crosses the 62 threshold.
			angle = (int) (lastAngle + (0.47368421f * (angle - lastAngle)));
			if (triggerReadyToDetectLandscape && !isFinishing()) {
				// 62..130 queues a switch with argument 2, and -62 or lower queues one with
				// argument 1. The gate is cleared first so only one is posted.
				if (angle >= 62 && angle <= 130) {
					triggerReadyToDetectLandscape = false;
					if (freeRotation) {
						orientationChangeDelay = 20;
					}
					new Handler().postDelayed(new LandscapeSwitchTask(this, 2), orientationChangeDelay);
				} else if (angle <= -62) {
					triggerReadyToDetectLandscape = false;
					if (freeRotation) {
						orientationChangeDelay = 20;
					}
					new Handler().postDelayed(new LandscapeSwitchTask(this, 1), orientationChangeDelay);
				}

			} else if (isOrientationChangedFromPortrait && ((angle >= -30 && angle <= -5)
					|| (angle <= 30 && angle >= -5))) {
				goBackToPortraitActivity();
			}

			lastAngle = angle;
		}

		/**
		 * Hands the text and engine position back as RESULT_OK; the portrait caller restores them
		 * in request code 4.
		 */
		public final void goBackToPortraitActivity() {
			QSApplication.logMessage(OrientationListener.class.getSimpleName()
					+ ".goBackToPortraitActivity()");

			isOrientationChangedFromPortrait = false;
			triggerReadyToDetectLandscape = true;

			lastAngle = -1234;
			setResult(RESULT_OK, new Intent()
					.putExtra("lastTypedTextInSearchField", searchField.getText().toString())
					.putExtra("searchEnginePositionB4Rotate", searchEngineListAdapter.selectedPosition));
			finish();
		}
	}

	/**
	 * Static so callers outside this class can pass the activity in. The URL comes from the
	 * fetcher's current engine, and the query is logged before any dialog or launch.
	 */
	public static void launchSearchInBrowser(QuickSearchMiniActivity activity, String query,
			boolean showLocationError, String actionLabel) {
		QSApplication.logMessage("openWebBrowserForSearchResults()");

		SuggestFetcher dataSession = activity.SUGGEST_FETCHER;
		String url = dataSession.buildUrl(query);
		Uri uri = Uri.parse(url);

		Analytics.logSearchQuery(dataSession.currentEngine.id, activity, query);

		// For engine id 7, when the fetcher could not resolve a location and the caller asked for
		// this check, a dialog replaces the launch; its OK button goes to
		// DialogSearchClickListener.
		if (showLocationError && dataSession.currentEngine.id == 7 && dataSession.locationNotFound) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.mipmap.garvovel_quick_search_icon);
			builder.setTitle(R.string.weather_error_unknown_location);
			builder.setMessage(builder.getContext().getText(R.string.weather_error_unknown_location_message));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, new DialogSearchClickListener(activity));
			builder.create().show();
		} else {
			activity.hideKeyboardAndShowDropdown();

			try {
				showKeyboardOnResume = activity.keyboardVisible;

				Analytics.logEventWithDetail("Search_Launched"
						, dataSession.currentEngine.name, actionLabel);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				// A saved browser package is tried first. If it no longer resolves, the preference
				// is removed and the launch retried with any browser; a second failure, or a
				// failure without a package, reaches the error dialog below.
				String browserPkg = activity.prefs.getString("userPreferredBrowser", null);
				if (browserPkg != null) {
					browserIntent.setPackage(browserPkg);
				}
				try {
					activity.startActivity(browserIntent);
				} catch (ActivityNotFoundException activityNotFoundException) {
					if (browserPkg != null) {
						activity.prefs.edit().remove("userPreferredBrowser")
								.apply();
						browserIntent.setPackage(null);
						activity.startActivity(browserIntent);
					} else {
						throw activityNotFoundException;
					}
				}
				// Counted only after startActivity returns. The prefix increment stores the new
				// total; for example, 5 becomes 6, and 6 is written.
				activity.searchLaunched = true;
				activity.prefs.edit().putInt("numberOfSearchLaunches", ++activity.searchLaunchCount).apply();
				// With finishAppWhenBrowserLaunched on, the shared state is reset before
				// finishing, as on back.
				if (activity.prefs.getBoolean("finishAppWhenBrowserLaunched", false)) {
					QSApplication.logMessage(activity.getClass().getSimpleName() + ".finishActivity()");
					activity.resetSearchState();
					activity.finish();
				}

			} catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
				String message = e.getMessage();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.error_launching_web_browser);
				String possibleCause = activity.getString(R.string.web_browser_not_working_properly);
				builder.setMessage(possibleCause + message);
				builder.setPositiveButton(android.R.string.ok, null);

				builder.create().show();
			}
		}
	}

	/**
	 * Restores the shared static flags to their launch defaults. A portrait instance also marks
	 * the next launch as fresh, while a landscape instance sets result 4 so its portrait caller
	 * finishes.
	 */
	public final void resetSearchState() {
		isOrientationChangedFromPortrait = false;
		keepStateOnNextOnCreate = false;
		triggerReadyToDetectLandscape = true;
		portraitIsAllowedToDoLandscapeRotation = true;
		freeRotation = false;
		if (!isLandscapeActivity()) {
			justStartedApp = true;
		}
		if (isLandscapeActivity()) {
			setResult(4);
		}
	}

	public final boolean isLandscapeActivity() {
		return QuickSearchMiniNormalLandscape.class.isInstance(this)
				|| QuickSearchMiniReversedLandscape.class.isInstance(this);
	}

	/**
	 * Polls the field instead of reacting to each keystroke. Changed text (compared ignoring case)
	 * starts a fetch, empty text resets the adapter, and a picked suggestion whose text matches
	 * the last query re-shows the old results.
	 */
	public final class SuggestionWatcher implements Runnable, AdapterView.OnItemClickListener {
		public boolean suggestionPicked;
		public String currentTypedText = "";

		@Override
		public final void onItemClick(AdapterView<?> parent, View view
				, int position, long id) {

			Analytics.logEvent("General_Button_Click", "Search_Suggestion_Clicked");

			// When this runs, the dropdown has already written the picked suggestion into the
			// field, so the launch below uses that text.
			suggestionPicked = true;
			if (prefs.getBoolean(getString(R.string.launch_search_when_suggestion_clicked_pref), false)) {
				launchSearchInBrowser(QuickSearchMiniActivity.this, searchField.getText().toString(), true,
						"From_Suggestions_Click");
			}
		}

		@Override
		public final void run() {
			String typedQuery = searchField.getText().toString();
			// A case-only change such as Cat to cat does not refetch.
			if (!typedQuery.equalsIgnoreCase(currentTypedText) && typedQuery.length() > 0) {
				currentTypedText = typedQuery;
				suggestionPicked = false;
				suggestionTask.cancel(true);
				suggestionTask = new SuggestionFetchTask();
				suggestionTask.execute(typedQuery);
			} else if (typedQuery.length() == 0) {
				if (currentTypedText.length() != 0) {
					currentTypedText = typedQuery;
				}
				if (!suggestionAdapter.isEmpty()) {
					searchField.dismissDropDown();
					setupSuggestions();
					suggestionPicked = false;
				}
			} else if (suggestionPicked && typedQuery.equalsIgnoreCase(currentTypedText)) {
				refreshSuggestions(QuickSearchMiniActivity.this);
				suggestionPicked = false;
			}
			// Reschedules itself; onPause removes it, and onResume posts it again.
			HANDLER.postDelayed(suggestionWatcher, imeTimeoutDelay);
		}
	}

	public final class SuggestionInsertClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View button) {
			// The tag is the row position set in getView, so it indexes the current adapter
			// contents.
			final int position = (Integer) button.getTag();
			int maxLength = getResources().getInteger(R.integer.search_field_max_length);
			String suggestion = suggestionAdapter.getItem(position).toString();
			searchField.setText(suggestion);
			searchField.setSelection(Math.min(suggestion.length(), maxLength));
		}
	}

	/**
	 * Re-applies the listener state after a settings change. With auto-rotate allowed it is
	 * enabled; with auto-rotate off it is disabled, and 500 ms later a landscape instance opened
	 * from portrait returns.
	 */
	public final void updateOrientationListener() {
		if (!isActive) {
			return;
		}
		if (accelerometerRotationOn && portraitIsAllowedToDoLandscapeRotation) {
			if (orientationListener != null) orientationListener.enable();
		} else if (!accelerometerRotationOn) {
			if (orientationListener != null) orientationListener.disable();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isOrientationChangedFromPortrait) {
						orientationListener.goBackToPortraitActivity();
					}
				}
			}, 500);
		}
	}

	public final void updateEngineIcon(int position) {
		lastEngineIndex = position;
		int seId = SearchEngineManager.engineOrder.get(position);
		// Engine id -1 with customWebsiteLogoUsed shows the user's saved logo image from the files
		// directory; every other case uses the engine's bundled resource.
		if (useLogoSelector) {
			if (seId == -1
					&& prefs.getBoolean("customWebsiteLogoUsed", false)) {
				String imageFilename = BitmapIoUtils.getFilesDirPath(this)
						+ "WebsiteLogoImage.png";
				engineLogoButton.setImageBitmap(BitmapIoUtils.decodeFile(imageFilename));
			} else {
				engineLogoButton.setImageResource(SearchEngineManager.engines.get(seId).logoRes);
			}
		} else {
			int favicon = SearchEngineManager.engines.get(seId).faviconRes;
			engineFaviconButton.setImageResource(favicon);
		}
	}

	/**
	 * Rebuilt on each call (onCreate, settings result and landscape return), so visibility and
	 * language-based width follow current prefs. The list popup and the plain popup share one
	 * adapter, so either one can be shown from the overflow button.
	 */
	public final void setupOverflowMenu() {
		overflowButton = (ImageButton) findViewById(R.id.overflow_button);
		overflowButton.setVisibility(prefs.getBoolean("enableOverflowMenu", true)
				? View.VISIBLE : View.GONE);

		final ArrayList<OverflowMenuItem> menu = new ArrayList<>();
		menu.add(new OverflowMenuItem(R.id.menu_change_locale, R.string.change_language_or_country
				, R.drawable.ic_menu_international_flag));
		menu.add(new OverflowMenuItem(R.id.menu_settings, R.string.settings
				, R.drawable.ic_menu_settings_48dp));
		menu.add(new OverflowMenuItem(R.id.menu_view_history, R.string.view_or_edit_history
				, R.drawable.ic_menu_history_clock_48dp));
		menu.add(new OverflowMenuItem(R.id.menu_send_feedback, R.string.send_feedback_menu_item
				, R.drawable.ic_menu_feedback_comments_48dp));

		overflowMenuPopup = new ListPopupWindow(this);
		overflowMenuPopup.setAnchorView(overflowButton);

		MenuItemAdapter listAdapter = new MenuItemAdapter(this, menu);

		overflowMenuPopup.setAdapter(listAdapter);

		int widthInDp;
		// Width depends on the UI language; for example, ja gets 272 dp and fr falls to the 256 dp
		// default.
		switch (SearchEngineManager.language) {
			case "zh":
				// Fall-through.
			case "ko":
				widthInDp = 230;
				break;
			case "es":
				widthInDp = 260;
				break;
			case "ja":
				widthInDp = 272;
				break;
			case "ar":
				widthInDp = 230;
				break;
			// Most languages use width of 256 dips.
			default:
				widthInDp = 256;
		}

		overflowMenuPopup.setWidth(QSApplication.dpToPx(widthInDp));
		overflowMenuPopup.setModal(true);
		overflowMenuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		overflowMenuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_opaque_shape_with_shadow));
		// The custom drop-down animation is applied only up to Lollipop MR1.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			overflowMenuPopup.setAnimationStyle(R.style.Animation_MenuListDropDown);
		}
		overflowMenuPopup.setOnItemClickListener(new OverflowItemClickListener(this));

		fallbackMenuPopup = new PopupWindow(this);
		fallbackMenuPopup.setFocusable(true);
		fallbackMenuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		ListView listView = new ListView(this);

		listView.setAdapter(listAdapter);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new SecondOverflowItemClickListener(this));

		fallbackMenuPopup.setContentView(listView);
		fallbackMenuPopup.setWidth(QSApplication.dpToPx(widthInDp));
		fallbackMenuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		fallbackMenuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_opaque_shape_with_shadow));
		fallbackMenuPopup.setAnimationStyle(R.style.Animation_MenuListDropDown);

		overflowButton.setOnClickListener(new MiniPopupClickListener(this));
	}

	/**
	 * Loads engine data on a background thread and applies it on the main thread only if the
	 * activity is still active.
	 */
	public final class SearchEngineLoadTask extends AsyncTask<Void, Void, Void> {
		public SearchEngineDataStore engineDataLoader;

		@Override
		protected final Void doInBackground(Void... params) {
			engineDataLoader = new SearchEngineDataStore(getApplicationContext());
			engineDataLoader.loadData();
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (isActive) {
				engineDataLoader.applyTo(QuickSearchMiniActivity.this);
			}
		}
	}

	/**
	 * History is loaded first. If that leaves error code 1 or 2, progress is published so the
	 * warning and history rows appear before the network fetch finishes; onPostExecute then shows
	 * the full list.
	 */
	public final class SuggestionFetchTask extends AsyncTask<String, Void, Void> {
		@Override
		protected final Void doInBackground(String... params) {
			SUGGEST_FETCHER.loadHistory(getApplicationContext(), params[0]);
			if (SUGGEST_FETCHER.errorCode == 1 || SUGGEST_FETCHER.errorCode == 2) {
				publishProgress();
			}
			SUGGEST_FETCHER.fetch(params[0], this);
			return null;
		}

		@Override
		protected final void onProgressUpdate(Void... values) {
			showConnectivityWarning(QuickSearchMiniActivity.this);
			refreshSuggestions(QuickSearchMiniActivity.this);
		}

		@Override
		protected final void onPostExecute(Void v) {
			showConnectivityWarning(QuickSearchMiniActivity.this);
			refreshSuggestions(QuickSearchMiniActivity.this);
		}
	}

	/**
	 * Both error codes share one timestamp, so at most one warning shows every 5 seconds. For
	 * example, errors at 0 s, 3 s and 6 s give toasts at 0 s and 6 s.
	 */
	public static void showConnectivityWarning(QuickSearchMiniActivity activity) {
		int errorCode = activity.SUGGEST_FETCHER.errorCode;
		if (   errorCode == 1) {
			if ((System.currentTimeMillis() - activity.toastTimeForCheckConnectivity) > 5000) {
				Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
				activity.toastTimeForCheckConnectivity = System.currentTimeMillis();
			}
		} else if (   errorCode == 2
				&& (System.currentTimeMillis() - activity.toastTimeForCheckConnectivity) > 5000) {
			Toast.makeText(activity, R.string.limited_internet_connection, Toast.LENGTH_LONG).show();
			activity.toastTimeForCheckConnectivity = System.currentTimeMillis();
		}
	}

	/**
	 * The adapter wraps SUGGESTIONS as its backing list, so clearing the adapter also empties that
	 * list. Rows below histSize get the history icon; for example, with histSize 2, rows 0 and 1
	 * show the clock.
	 */
	public final void setupSuggestions() {
		SUGGESTIONS.clear();
		histSize = 0;
		suggestionAdapter = new ArrayAdapter<CharSequence>(QuickSearchMiniActivity.this, R.layout.list_item_search_suggestion, R.id.suggestion_textview, SUGGESTIONS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View layout = convertView;
				if (convertView == null) {
					layout = LayoutInflater.from(getContext()).inflate(R.layout.list_item_search_suggestion, parent, false);
				}
				ImageView imageView = (ImageView) layout.findViewById(R.id.suggestion_icon);
				if (position < histSize) {
					imageView.setImageResource(R.drawable.suggestion_icon_history_clock_24dp);
				} else {
					imageView.setImageResource(R.drawable.suggestion_icon_web_search_24dp);
				}
				TextView text = (TextView) layout.findViewById(R.id.suggestion_textview);
				if (!SUGGESTIONS.isEmpty()) {
					text.setText(SUGGESTIONS.get(position));
				}

				// Hide divider on list row that is last list element.
				if (position == SUGGESTIONS.size() - 1) {
					layout.findViewById(R.id.divider).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				}
				// Set visibility of "insert suggestion into search field" button.
				if (prefs.getBoolean(getString(R.string.launch_search_when_suggestion_clicked_pref)
						, false)) {
					ImageButton insertButton = (ImageButton) layout.findViewById(R.id.insert_suggestion_button);
					insertButton.setVisibility(View.VISIBLE);
					insertButton.setTag(position);
					insertButton.setOnClickListener(INSERT_TEXT_BUTTON_LISTENER);
				}
				return layout;
			}
		};
		searchField.setAdapter(suggestionAdapter);
	}

	/**
	 * Rebuilds the dropdown from the fetcher's array, stopping at the first null. For example,
	 * ["a","b",null] gives two rows. A concurrent change to that array is recorded to Crashlytics,
	 * not thrown.
	 */
	public static void refreshSuggestions(QuickSearchMiniActivity activity) {
		SuggestFetcher dataSession = activity.SUGGEST_FETCHER;
		activity.suggestionAdapter.clear();
		try {
			for (String s: dataSession.suggestions) {
				if (s == null) {
					break;
				}
				// On N and later, the flag-taking fromHtml is used; older releases only have the
				// one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					activity.suggestionAdapter.add(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
				} else {
					activity.suggestionAdapter.add(Html.fromHtml(s));
				}
			}
			// resultCount marks where history ends, so the row icons split at that index.
			activity.histSize = dataSession.resultCount;
		} catch (ConcurrentModificationException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		if (activity.isActive) {
			activity.searchField.showDropDown();
		}
	}

	/**
	 * Fades the snackbar view out linearly over 250 ms; AnimationEndListener handles what follows.
	 * Only valid once ratingSnackbar has been created in onCreate.
	 */
	public static void hideSnackbar(QuickSearchMiniActivity activity) {
		Animation fadeOut = AnimationUtils.loadAnimation(activity.ratingSnackbar.getView().getContext()
				, R.anim.design_snackbar_out);
		fadeOut.setInterpolator(new LinearInterpolator());
		fadeOut.setDuration(250);
		fadeOut.setAnimationListener(new AnimationEndListener(activity));

		activity.ratingSnackbar.getView().startAnimation(fadeOut);
	}

	public static void showSoftKeyboard(QuickSearchMiniActivity activity) {
		// Skips the request if the activity paused before the delayed call ran.
		if (activity.isActive) {
			InputMethodManager imm = (InputMethodManager) activity.
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(activity.searchField, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * True when a popup has under 45dp of room. In landscape, for the engine bubble (not the
	 * overflow menu), anything under 180dp is also too small.
	 */
	public static boolean isSpaceTooSmall(QuickSearchMiniActivity activity, float availableHeightDp
			, boolean overflowMenu) {
		// For example, 120 dp of room is too small for the engine bubble in landscape but enough
		// for the overflow menu.
		return overflowMenu
				? availableHeightDp < 45.0F
				: availableHeightDp < 45.0F
				|| (activity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE
				&& availableHeightDp < 180.0F);
	}
}
