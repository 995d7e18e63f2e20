package net.garvovel.QuickSearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import net.garvovel.QuickSearch.widget.SearchWidgetUpdater;
import net.garvovel.QuickSearch.widget.WidgetStateManager;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;

public class QuickSearchActivity extends Activity {
	// Whether the system's auto-rotate setting is switched on
	private static boolean accelerometerRotationEnabled;
	
	// Set when the locale was changed from a landscape activity
	private static boolean localeChangedInLandscape;
	
	private static boolean startingFresh = true;
	
	static int suggestionListHeight = 200;
	static boolean landscapeRequested = false;
	static boolean configurationChanging = false;
	static boolean autoRotate = true;
	static boolean orientationListenerAllowed = true;
	static boolean rotationHandled = false;
	static int rotationDelay = 400;
	
	SearchEngineManager searchEngineManager;
	
	EngineListAdapter engineListAdapter; // The adapter of the search engine list
	
	ArrayAdapter suggestionAdapter; // The dropdown list for the auto complete view
	
	OrientationChangeListener orientationListener;
	
	SettingsObserver settingsObserver; // Watches the system settings
	
	// True if voice search should be started when the activity is created
	private boolean voiceSearchOnLaunch;
	
	// The PopupWindow that is shown when a search engine is selected
	PopupWindow enginePopup;
	
	PopupWindow overflowPopup; // The PopupWindow for the overflow menu
	
	// The ImageButton that brings up the overflow menu
	private ImageButton overflowButton;
	
	ListView engineListView; // The ListView of search engines in the PopupWindow
	
	// The AutoCompleteTextView which hosts the search query
	// which the user is entering.
	CustomAutoCompleteTextView searchField;
	
	Button showSuggestionsButton; // The "Show Suggestions" Button
	
	SuggestionMode suggestionMode;
	
	ImageButton keyboardButton;
	
	private Button faviconSelectorButton;
	private ImageButton logoSelectorButton;
	
	boolean running;
	boolean keyboardShowing;
	boolean restoreKeyboard;
	
	SearchItemClickListener searchItemClickListener; // The AutocompleteTextView.ItemClickListener
	
	Runnable delayedRefreshTask;
	
	SharedPreferences prefs; // The SharedPreferences from the user's settings
	
	private TextView.OnEditorActionListener editorActionListener;
	
	private int selectedEnginePosition; // The currently selected search engine's index
	
	// If the overflow menu feature is enabled. This is a saved preference.
	private boolean overflowMenuEnabled = true;
	
	private EngineSelectionHandler engineSelectionHandler = new EngineSelectionHandler(this);
	
	boolean suggestionsSuppressed = false;
	
	// True if the layout has the logo ImageButton instead of the favicon Button
	private boolean useLogoButton = false;
	
	Handler handler = new Handler();
	
	// The virtual keyboard action type
	int imeAction = EditorInfo.IME_ACTION_DONE;
	
	int currentEnginePosition = -1;
	
	private ArrayList suggestions = new ArrayList<>();
	
	SuggestionTask suggestionTask = new SuggestionTask(this); // Fetches the engine suggestions
	
	// The delay before a refresh of suggestions is performed
	int refreshDelay = 1000;
	
	TranslationTask translationTask = new TranslationTask(this);
	
	Boolean savedLandscapeState = null;
	
	// The search engine position retained over a configuration change
	private Integer savedEnginePosition = null;
	
	private Runnable timeoutTask = new TimeoutTask(this);
	
	static void markRotationHandled()
	{
		rotationHandled = true;
	}
	
	static void shortenRotationDelay()
	{
		rotationDelay = 20;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean launchedOldUI = false;
		
		// The old UI is launched only on a fresh start with no saved state, so a recreated or
		// restarted instance never spawns a second copy. This instance then finishes in the check
		// below.
		if (!prefs.getBoolean("enableMiniUI", false) && startingFresh && savedInstanceState == null)
		{
			// Launch the old UI, passing on the appWidgetId
			// and whether the voice search button was pressed.
			int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			boolean voiceSearchPressed = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
			startActivity(new Intent().setClass(this, QuickSearchActivityOldUI.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra("voiceSearchButtonPressed", voiceSearchPressed));
			launchedOldUI = true;
		}

		// A fresh start that already has saved state means the process was restored into an
		// instance nobody asked for, so it finishes at once. It also finishes right after handing
		// off to the old UI.
		if ((startingFresh && savedInstanceState != null) || launchedOldUI)
		{
			finish();
		}
		else
		{
			searchEngineManager = new SearchEngineManager(this);

			// Restore the state retained over a configuration change
			Object[] config = (Object[]) getLastNonConfigurationInstance();
			
			if (config != null)
			{
				savedEnginePosition = (Integer) config[0];
				savedLandscapeState = (Boolean) config[1];
			}

			// This must run before setSearchEngine and the EngineListAdapter are built, because
			// both read selectedEnginePosition.
			restoreSearchEngine(getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			
			// Set the virtual keyboard action type according to the user preference.
			if (prefs.getBoolean("virtualKeyboardActionIsSearch", true))
				imeAction = EditorInfo.IME_ACTION_SEARCH;
			else
				imeAction = EditorInfo.IME_ACTION_DONE;

			setContentView(R.layout.action_bar_layout);

			searchField = (CustomAutoCompleteTextView) findViewById(R.id.textField);

			// Set some search field properties.  This method gets
			// called again when these settings are changed in the Preferences activity
			setupSearchField();

			searchField.requestFocus();

			searchField.addTextChangedListener(new SearchTextWatcher(this));

			updateAutocompleteAdapter();

			// Restore the text that was typed in the search field
			String lastTypedText = getIntent().getStringExtra("lastTypedTextInSearchField");
			
			if (lastTypedText != null && lastTypedText.length() > 0)
			{
				searchField.setText(lastTypedText);
				searchField.setSelection(lastTypedText.length());
			}

			// Show the soft keyboard only if this is the first time starting.
			int softInputMode;
			
			// startingFresh is static, so it outlives this instance. Clearing it here means later
			// recreations in the same process keep the keyboard state instead of forcing it open
			// again.
			if (startingFresh)
			{
				softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
				startingFresh = false;
			}
			else
			{
				softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
			}
			
			getWindow().setSoftInputMode(softInputMode);

			// Now initialize the PopupWindow field. It will be 
			// shown when the user changes the search engine.
			enginePopup = new PopupWindow(this);
			enginePopup.setFocusable(true);
			enginePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			enginePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_popup_background));

			// Use a smaller value on low resolution screens
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			
			// Example: a 240x320 screen, or a 320x240 landscape screen, gets the shorter 130 list
			// height. A 480x800 screen keeps the default of 200. suggestionListHeight is static,
			// so the change lasts for the whole process.
			if (width <= 240 && height <= 320 || width <= 320 && height < width)
				suggestionListHeight = 130;
				
			delayedRefreshTask = new DelayedRefreshTask(this);
			
			searchItemClickListener = new SearchItemClickListener(this);

			// Schedule a suggestion refresh
			handler.postDelayed(searchItemClickListener, refreshDelay);
			handler.postDelayed(delayedRefreshTask, 600L);

			// Set the click listener for selecting a suggestion
			searchField.setOnItemClickListener(searchItemClickListener);

			suggestionMode = SuggestionMode.ShowSuggestions;

			findViewById(R.id.voice_button).setOnClickListener(new VoiceButtonListener(this));

			// Set up the overflow menu and update its visibility
			setupOverflowMenu();
			updateOverflowVisibility();

			// The layout has either a favicon Button or a logo ImageButton
			// for selecting the search engine.
			faviconSelectorButton = (Button) findViewById(R.id.searchEngineFaviconSelectorButton);
			// The favicon Button is absent from some layouts. In that case the logo ImageButton is
			// used, and setSearchEngine branches on useLogoButton, so this check must come before
			// the call below.
			if (faviconSelectorButton == null)
			{
				logoSelectorButton = (ImageButton) findViewById(R.id.searchEngineLogoSelectorButton);
				useLogoButton = true;
			}
			
			setSearchEngine(selectedEnginePosition);
			
			View engineSelector;
			if (useLogoButton)
				engineSelector = logoSelectorButton;
			else
				engineSelector = faviconSelectorButton;
			
			engineSelector.setOnClickListener(new EngineSelectorClickListener(this));
			engineSelector.setOnLongClickListener(new EngineSelectorLongClickListener(this));
			
			findViewById(R.id.clear_text_button).setOnClickListener(new ClearTextClickListener(this));
			
			showSuggestionsButton = (Button) findViewById(R.id.show_suggestions_button);
			showSuggestionsButton.setOnClickListener(new ShowSuggestionsClickListener(this));
			
			findViewById(R.id.search_button).setOnClickListener(new SearchButtonClickListener(this));
    
			// Initialize the ListView, ListAdapter, and add the OnItemClick listener
			engineListView = new ListView(this);
			engineListAdapter = new EngineListAdapter(this, selectedEnginePosition, false, engineListView, R.layout.bubble_list_row_search_engine);
			engineListAdapter.setSelectionHandler(engineSelectionHandler);
			engineListView.setAdapter(engineListAdapter);
			engineListAdapter.setActivity(this);

			engineListView.setOnItemClickListener(engineListAdapter);
			engineListView.setOnItemLongClickListener(engineListAdapter);

			// Height multiplier of the search engine popup
			float delta;
			// The popup height is the measured list height plus 10, scaled by this factor.
			// Example: a measured height of 50 on a phone with API 15 or higher gives round(4.0 *
			// 60) = 240. A tablet gets 1.5 times that, which is 360.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				delta = 4.0f;
			else
				delta = 2.8f;
			
			if (ApplicationHandle.isTablet)
				delta *= 1.5f;
			
			// A zero MeasureSpec (UNSPECIFIED) measures the list at its natural size. This gives
			// the popup a width and height before it is ever shown.
			engineListView.measure(0, 0);

			enginePopup.setWidth(engineListView.getMeasuredWidth());
			enginePopup.setHeight(Math.round(delta * (engineListView.getMeasuredHeight() + 10)));

			enginePopup.setContentView(engineListView);

			enginePopup.setAnimationStyle(R.style.Animation_BubblePopupFromTopLeft);

			// Set the search field hint
			int engineID = (Integer) SearchEngineManager.engineIds.get(selectedEnginePosition);
			searchEngineManager.setEngine(engineID);
			searchField.setHint(SearchEngineHints.getSearchLabel(this, engineID));
	
			keyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
			if (keyboardButton != null)
				keyboardButton.setOnClickListener(new KeyboardButtonClickListener(this));
	
			View transparentArea = findViewById(R.id.transparent_area);
			transparentArea.setOnClickListener(new TransparentAreaClickListener(this));
			transparentArea.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, transparentArea));
	
			handler.postDelayed(new ShowKeyboardRunnable(this), 1200L);
			handler.postDelayed(timeoutTask, 5000L);
	
			// Start voice search if the widget's voice search button was pressed
			voiceSearchOnLaunch = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
			if (voiceSearchOnLaunch)
			{
				// The extra is removed so that recreating the activity with the same Intent does
				// not start voice search a second time.
				getIntent().removeExtra("voiceSearchButtonPressed");
				startVoiceSearch();
			}
			
			running = true;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	final void startVoiceSearch()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// Change the language of the recognizer on supported devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.getDefault().toString().replace('_', '-'));

		// Append the search engine name to the prompt
		int engineID = (Integer) SearchEngineManager.engineIds.get(engineListAdapter.getSelectedPosition());
		String prompt = getString(R.string.speak_your_search) + SearchEngineManager.getName(engineID);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

		// The keyboard state is remembered so that onResume can bring the keyboard back after the
		// recognizer returns.
		restoreKeyboard = keyboardShowing;
		try {
			// Request code 6 is handled in onActivityResult. When no recognizer is installed, the
			// exception is swallowed and nothing happens.
			startActivityForResult(intent, 6);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	private void restoreSearchEngine(int appWidgetId) {
		if (savedEnginePosition != null)
		{
			selectedEnginePosition = savedEnginePosition;
		}
		else
		{
			// Priority order: the retained position, then the widget's engine (only when no typed
			// text was passed along), then the intent's pre-rotation position, then the last
			// chosen engine saved in preferences.
			int index = getIntent().getIntExtra("searchEnginePositionB4Rotate", -1);
			boolean typedText = (getIntent().getStringExtra("lastTypedTextInSearchField") != null);
			if (appWidgetId != -1 && !typedText)
				index = WidgetStateManager.findEngineIndex(appWidgetId);
			else if (index == -1)
			{
				// The ID of the last chosen search engine
				int lastEngineID = prefs.getInt("lastChosenSearchEngine", 0);

				// Find the position of this saved ID in the list.
				// If it is not found, the engine with ID 0 is used.
				int newPosition = -1;
				int position = 0;
				int defaultPosition = 0;
				
				// The loop stops at the first match for lastEngineID. defaultPosition is updated
				// only for engine IDs seen before that match, so it records where ID 0 sits in the
				// part of the list scanned. When there is no match, the position of ID 0 is used,
				// or 0 if ID 0 is absent.
				while (newPosition == -1 && position < SearchEngineManager.engineIds.size())
				{
					int engineID = (Integer) SearchEngineManager.engineIds.get(position);
					if (engineID == lastEngineID)
						newPosition = position;
					if (engineID == 0)
						defaultPosition = position;
					position++;
				}
				
				if (newPosition != -1)
					index = newPosition;
				else
					index = defaultPosition;
			}
			selectedEnginePosition = index;
		}
	}

	// Build the overflow menu.
	private void setupOverflowMenu()
	{
		float density = getResources().getDisplayMetrics().density;
		
		ListView list = new ListView(this);
		
		list.setAdapter(new OverflowMenuAdapter(this, this, new String[]
		{	
			getString(R.string.change_language_or_country),
			getString(R.string.settings)
		}));
		
		// Initialize the popup window
		overflowPopup = new PopupWindow(this);
		overflowPopup.setFocusable(true);
		overflowPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		
		float delta2 = 2.0f;
		
		// These are per-density height factors for the overflow popup, chosen by exact float
		// comparison. Densities not listed here keep 2.0. The 1.33125 case is compared with a
		// tolerance instead of exact equality.
		if (density == 0.75f)
			delta2 = 1.80f;
		else if (density == 1f)
			delta2 = 1.85f;
		else if (density == 1.5f)
			delta2 = 1.89f;
		else if (density == 2f)
			delta2 = 1.95f;
		else if (Math.abs(density - 1.33125f) < 0.001f)
			delta2 = 1.86f;
		
		// Older platform versions override the density factor. On GINGERBREAD_MR1 and below, only
		// densities 1.5 and ≤1 change. On Honeycomb versions, the value depends only on whether
		// density is at least 1.5.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			if (density == 1.5f)
				delta2 = 1.31f;
			else if (density <= 1f)
				delta2 = 1.30f;
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			delta2 = (density >= 1.5f) ? 1.40f : 1.15f;
		}
		
		int deltaLeft;
		
		// Extra horizontal padding: 20 on GINGERBREAD_MR1 and below, or at density 1 or 3, and 12
		// in all other cases.
		deltaLeft = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ? 20 : (density == 1f ? 20 : (density == 3f ? 20 : 12));
		
		// Initialize the size of the PopupWindow
		list.measure(0, 0);
		overflowPopup.setWidth(deltaLeft + list.getMeasuredWidth());
		// Example: a measured height of 100 at density 2 on a newer version gives round(109 *
		// 1.95) = 213.
		overflowPopup.setHeight(Math.round((list.getMeasuredHeight() + 9) * delta2));
		
		// Set the window background
		overflowPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.overflow_menu_background));
		
		// Finally set the content
		overflowPopup.setContentView(list);
		
		// Let the content view receive key events.
		overflowPopup.getContentView().setFocusableInTouchMode(true);
		overflowPopup.getContentView().setOnKeyListener(new MenuKeyListener(this));
		
		list.setOnItemClickListener(new OverflowItemClickListener(this));
		
		overflowButton = (ImageButton) findViewById(R.id.overflow_button);
		
		overflowMenuEnabled = prefs.getBoolean("enableOverflowMenu", true);
		
		// Hide the button if necessary
		if (!overflowMenuEnabled)
			overflowButton.setVisibility(View.GONE);
			
		overflowButton.setOnClickListener(new OverflowButtonClickListener(this));
	}
	
	static void openOverflowMenu(QuickSearchActivity activity, View anchor)
	{
		activity.showOverflowMenu(anchor);
	}
	
	// Show the overflow menu.
	private void showOverflowMenu(View anchor)
	{
		// isSpaceTooSmall returns true when the space is small (under 100). In that case the popup
		// is pinned at the top right, just below the anchor, instead of being dropped down from
		// it.
		if (isSpaceTooSmall(overflowPopup.getMaxAvailableHeight(anchor), true))
		{
			// Attach to the bottom right of the anchor
			int[] anchorLocation = new int[2];
			anchor.getLocationInWindow(anchorLocation);
			int overflowY = anchorLocation[1] + anchor.getHeight();
			overflowPopup.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0, overflowY);
		}
		else
		{
			overflowPopup.showAsDropDown(anchor);
		}
	}
	
	// MENU listener
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The MENU key toggles the overflow popup only while the overflow feature is on. In all
		// other cases the key goes to the default handling.
		if (overflowMenuEnabled && overflowPopup != null)
		{
			if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				if (overflowPopup.isShowing())
				{
					overflowPopup.dismiss();
				}
				else
				{
					showOverflowMenu(overflowButton);
				}
				
				return true;		
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	// Set certain properties of the autocomplete TextView
	private void setupSearchField()
	{
		// The listener is created only once, because setupSearchField runs again after returning
		// from Preferences.
		if (editorActionListener == null)
			editorActionListener = new EditorActionListener(this);

		searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the full screen in landscape.
		// imeAction must be set before this call, because it decides the action key.
		searchField.setImeOptions(imeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		searchField.setOnEditorActionListener(editorActionListener);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final void updateOverflowVisibility()
	{
		// The delayed overflow step is skipped when the button is hidden, on tablets, and on large
		// or larger screens from Honeycomb on.
		boolean skip = overflowButton.getVisibility() == View.GONE || ApplicationHandle.isTablet || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE));
		if (!skip)
			handler.postDelayed(new OverflowRunnable(this), 1000L);
	}
	
	// Shows a message for connection errors of the last suggestion request
	// and slows down the refreshes. Returns true if there was an error.
	static boolean handleConnectionError(QuickSearchActivity activity)
	{
		Exception error = activity.searchEngineManager.getLastError();
		boolean failed;
		// Only UnknownHostException and SocketException show a toast and slow refreshes down, to 5
		// and 2 seconds. Any other error still returns true but leaves refreshDelay unchanged.
		if (error != null)
		{
			failed = true;
			if (error instanceof UnknownHostException)
			{
				Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
				activity.refreshDelay = 5000;
			}
			if (error instanceof SocketException)
			{
				Toast.makeText(activity, R.string.limited_internet_connection, Toast.LENGTH_SHORT).show();
				activity.refreshDelay = 2000;
			}
		}
		else
		{
			failed = false;
		}
		return failed;
	}

	public final void setSuggestionDelay(int delay)
	{
		refreshDelay = delay;
	}
	
	static void showSuggestions(QuickSearchActivity activity)
	{
		// The adapter is backed by the suggestions list, so clearing it also empties that list.
		activity.suggestionAdapter.clear();
		// Adding stops at the first null suggestion. If the suggestion list is changed elsewhere
		// during the loop, the items added so far are kept.
		try {
			for (String suggestion : (ArrayList<String>) activity.searchEngineManager.getSuggestions())
			{
				if (suggestion != null)
				{
					activity.suggestionAdapter.add(Html.fromHtml(suggestion));
					continue;
				}
				break;
			}
		}
		catch (ConcurrentModificationException e)
		{
		}
		// The dropdown is shown only while the activity is running, so a late result after onPause
		// opens nothing.
		if (activity.running)
			activity.searchField.showDropDown();
	}
	
	final void updateAutocompleteAdapter()
	{
		// Get rid of the suggestions
		suggestions.clear();
		// The adapter wraps the suggestions list itself, so that list must stay the same object,
		// which is why it is cleared instead of replaced.
		suggestionAdapter = new ArrayAdapter<>(this, R.layout.garvovel_simple_dropdown_item_1line, R.id.suggestion_textview, suggestions);
		searchField.setAdapter(suggestionAdapter);
	}
	
	final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		handler.postDelayed(new ShowKeyboardDelayedRunnable(this), 300L);
	}
	
	static void showKeyboard(QuickSearchActivity activity)
	{
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.searchField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	static boolean lacksRoomForPopup(QuickSearchActivity activity, int space)
	{
		return activity.isSpaceTooSmall(space, false);
	}
	
	// Returns true when the given space is too small for the popup
	// to be shown in its usual place.
	final boolean isSpaceTooSmall(int spaceAbove, boolean overflowMenu)
	{
		boolean tooSmall;
		if (overflowMenu)
		{
			// For the overflow menu, the threshold is 100 in every orientation. For the engine
			// popup, landscape also counts any space under 270.
			tooSmall = spaceAbove < 100;
		}
		else
		{
			tooSmall = spaceAbove < 100
					|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& spaceAbove < 270);
		}
		return tooSmall;
	}

	public final void refreshSuggestionsSoon()
	{
		handler.postDelayed(new RefreshSuggestionsRunnable(this), 200L);
	}
	
	final void setSearchEngine(int newPosition)
	{
		// newPosition must be a valid index into engineIds.
		currentEnginePosition = newPosition;

		int engineID = (Integer) SearchEngineManager.engineIds.get(newPosition);
		
		if (useLogoButton)
		{
			int logoResID = SearchEngineManager.getLogoResId(engineID);
			logoSelectorButton.setImageResource(logoResID);
		}
		else {
			int faviconResID = SearchEngineManager.getFaviconResId(engineID);
			
			// Show the favicon at half of its size
			Drawable img = getResources().getDrawable(faviconResID);
			// Example: a 32x32 favicon is drawn at 16x16.
			img.setBounds(0, 0, (int) (img.getIntrinsicWidth() * 0.5f), (int) (img.getIntrinsicHeight() * 0.5f));
			
			ScaleDrawable scaledImg = new ScaleDrawable(img, Gravity.NO_GRAVITY, 1.0f, 1.0f);
			faviconSelectorButton.setCompoundDrawables(null, scaledImg.getDrawable(), null, null);
		}
	}
	
	// Opens the search results for the query in the browser
	static void launchSearch(QuickSearchActivity activity, String query, boolean checkLocation)
	{
		Uri uri = Uri.parse(activity.searchEngineManager.buildSearchUrl(query));
		// A weather search with an unknown location asks the user first and does not open the
		// browser. The OK button hands off to WeatherLocationClickListener.
		if (checkLocation && activity.searchEngineManager.isWeatherSearch() && activity.searchEngineManager.isLocationUnknown())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.mipmap.garvovel_quick_search_icon);
			builder.setTitle(R.string.weather_error_unknown_location);
			builder.setMessage(R.string.weather_error_unknown_location_message);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, new WeatherLocationClickListener(activity));
			builder.create().show();
		}
		else
		{
			activity.hideKeyboard();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// The keyboard state is saved before leaving, so that onResume can restore it.
				activity.restoreKeyboard = activity.keyboardShowing;
				activity.startActivity(intent);
				if (activity.prefs.getBoolean("finishAppWhenBrowserLaunched", false))
					activity.finishWithCleanup();
			}
			catch (ActivityNotFoundException e)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Error launching Browser");
				builder.setMessage("Have you uninstalled the web browser?");
				builder.create().show();
			}
			// The translation notice is shown once and then cleared for the whole process.
			if (SearchEngineManager.translationNoticePending)
			{
				Toast.makeText(activity, R.string.translation_powered_by_google_translate, Toast.LENGTH_LONG).show();
				SearchEngineManager.translationNoticePending = false;
			}
			if (activity.prefs.getBoolean("autoClearText", false))
				activity.handler.postDelayed(new ClearTextRunnable(activity), 500L);
		}
	}
	
	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		restoreKeyboard = keyboardShowing;
		boolean handled = true;
		
		switch (item.getItemId())
		{
		case R.id.menu_change_locale:
		{
			// Launch the LocaleChooserActivity
			startActivityForResult(new Intent().setClass(QuickSearchActivity.this, LocaleChooserActivity.class), 2);
			break;
		}
		case R.id.menu_settings:
		{
			// Launch the preferences
			startActivityForResult(new Intent().setClass(QuickSearchActivity.this, Preferences.class), 1);
			break;
		}
		default:
		{
			handled = false;
		}
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	
		// enginePopup is null only when onCreate finished early, so everything in this block is
		// skipped for such an instance.
		if (enginePopup != null)
		{
			if (orientationListener != null)
				orientationListener.disable();

			if (settingsObserver != null)
				getContentResolver().unregisterContentObserver(settingsObserver);

			enginePopup.dismiss();
			overflowPopup.dismiss();

			// Always hide the dropdown in onPause
			searchField.dismissDropDown();
			
			// Save the last used search engine into the shared preferences file
			SharedPreferences.Editor editor = prefs.edit();
			
			// The position is read from the adapter and not the field, because the user may have
			// changed the engine since onCreate.
			selectedEnginePosition = engineListAdapter.getSelectedPosition();

			int searchEngineID = (Integer) SearchEngineManager.engineIds.get(selectedEnginePosition);
			editor.putInt("lastChosenSearchEngine", searchEngineID).commit();
			
			handler.removeCallbacks(searchItemClickListener);
			handler.removeCallbacks(delayedRefreshTask);
			handler.removeCallbacks(timeoutTask);

			// The background tasks are cancelled so that late results cannot update a paused UI.
			suggestionTask.cancel(true);
			translationTask.cancel(true);
			
			// Resources are released only when the static startingFresh flag is set, which happens
			// when the activity is being left.
			if (startingFresh)
				((ApplicationHandle) getApplication()).releaseResources();
			
			running = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (enginePopup != null)
		{
			// The orientation listener is re-enabled only when system auto-rotate is on and
			// rotation handling has not been turned off.
			if (orientationListener != null && accelerometerRotationEnabled && orientationListenerAllowed)
				orientationListener.enable();
			
			if (settingsObserver != null)
				getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
	
			// The refresh tasks are posted again only if onPause stopped them, which keeps them
			// from being posted twice.
			if (!running)
			{
				handler.postDelayed(searchItemClickListener, refreshDelay);
				handler.postDelayed(delayedRefreshTask, 600L);
				running = true;
			}
			
			if (restoreKeyboard)
			{
				handler.postDelayed(new RelaunchRunnable(this), 700L);
				restoreKeyboard = false;
			}
		}
	}

	// Clean up for the AdMob ad
	@Override
	protected void onDestroy()
	{
		// The ad view may be missing from the layout, so it is checked before it is destroyed.
		AdView adView = (AdView) findViewById(R.id.adView);
		if (adView != null)
		{
			adView.removeAllViews();
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case 1:
		{
			// After the search engines are customized, the selection jumps back to position 0,
			// since the old position may no longer be valid.
			if (data != null && data.getBooleanExtra("customizeSearchEngines", false))
			{
				engineListAdapter.select(0);
			}
			
			// Set the virtual keyboard action type according to the user preference.
			if (prefs.getBoolean("virtualKeyboardActionIsSearch", true))
				imeAction = EditorInfo.IME_ACTION_SEARCH;
			else
				imeAction = EditorInfo.IME_ACTION_DONE;
			
			setupSearchField();
			
			refreshOverflowSetting();
			
			SearchEngineManager.refreshSettings(QuickSearchActivity.this);
			break;
		}
		case 2:
		{
			Locale oldLocale = Locale.getDefault();
			Locale newLocale = LocaleChooserActivity.getCustomLocale(this, resultCode);
			// The activity restarts only when the locale actually changes, and it carries the
			// typed text so that onCreate puts it back.
			if (newLocale != null && !oldLocale.equals(newLocale))
			{
				Locale.setDefault(newLocale);
				Configuration config = getBaseContext().getResources().getConfiguration();
				config.locale = newLocale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				onConfigurationChanged(config);

				// The flag is static so that the portrait activity can see it after the landscape
				// one returns.
				if (isLandscapeActivity())
					localeChangedInLandscape = true;

				// Restart the activity with the typed text
				Intent intent = getIntent();
				intent.putExtra("lastTypedTextInSearchField", searchField.getText().toString());
				finish();
				startActivity(intent);
				SearchWidgetUpdater.updateWidgets(this);
			}
			break;
		}
		case 3:
		{
			// Result 4 is set by resetState in a landscape activity that is being left. In that
			// case this activity also finishes, without an animation, and marks the next launch as
			// fresh.
			if (resultCode == 4)
			{
				// We got here from the landscape activity.
				startingFresh = true;
				finish();
				overridePendingTransition(0, 0);
			}
			else if (data != null)
			{
				String lastTypedText = data.getStringExtra("lastTypedTextInSearchField");
				int searchEnginePosition = data.getIntExtra("searchEnginePositionB4Rotate", -1);
	
				if (lastTypedText != null)
				{
					searchField.setText(lastTypedText);
					searchField.setSelection(lastTypedText.length());
				}
				
				if (searchEnginePosition != -1)
					engineListAdapter.select(searchEnginePosition, false);
				
				refreshOverflowSetting();
			}
			
			if (data == null && localeChangedInLandscape)
			{
				// The user returned from the landscape activity after an
				// app language change.
				localeChangedInLandscape = false;
				
				if (!isLandscapeActivity())
				{
					setupOverflowMenu();
					
					if (searchField.getText().toString().length() != 0)
					{
						// The saved position may be beyond a changed engine list. In that case it
						// falls back to the first engine.
						if (selectedEnginePosition < SearchEngineManager.engineIds.size())
						{
							engineSelectionHandler.onEngineSelected(selectedEnginePosition, true);
							break;
						}
						engineListAdapter.select(0);
					}
				}
			}
			break;
		}
		case 6:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				// Put the top result in the text field
				if (thingsYouSaid != null && thingsYouSaid.size() > 0 && thingsYouSaid.get(0).length() > 0)
				{
					String topResult = thingsYouSaid.get(0);
					searchField.setText(topResult);
					searchField.setSelection(topResult.length());
				}
			}
			
			// After voice search started from the widget, the keyboard is brought back on resume.
			if (voiceSearchOnLaunch)
			{
				voiceSearchOnLaunch = false;
				restoreKeyboard = true;
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	// Reread the overflow menu preference and update the overflow visibility
	private void refreshOverflowSetting()
	{
		overflowMenuEnabled = prefs.getBoolean("enableOverflowMenu", true);
		overflowButton.setVisibility(overflowMenuEnabled ? View.VISIBLE : View.GONE); 
		updateOverflowVisibility();
	}
	
	static void setupOrientationListener(QuickSearchActivity activity, Boolean retainedLandscape)
	{
		if (activity.running)
		{
			configurationChanging = false;
			// Rotation handling is turned off when the activity is in landscape without asking for
			// it, whether no state was retained or the retained flag says landscape was not
			// requested. It is also off on tablets and on devices whose natural orientation is landscape.
			if (retainedLandscape == null && !landscapeRequested && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientationListenerAllowed = false;
			if (retainedLandscape != null && !retainedLandscape && !landscapeRequested && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientationListenerAllowed = false;
			if (ApplicationHandle.isTablet || ApplicationHandle.isNaturallyLandscape)
				orientationListenerAllowed = false;
			if (orientationListenerAllowed)
			{
				activity.settingsObserver = new SettingsObserver(activity, activity.handler);
				activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, activity.settingsObserver);
				activity.readRotationSetting();
				// OrientationChangeListener is created only on API levels above 7. On older levels
				// orientationListener stays null, and every later use checks for null.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
					activity.orientationListener = new OrientationChangeListener(activity, activity);
				activity.updateOrientationListener();
			}
		}
	}
	
	// Read the system's auto-rotate setting
	final void readRotationSetting()
	{
		try {
			// If the setting is missing, the flag keeps its previous value.
			accelerometerRotationEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	final void updateOrientationListener()
	{
		if (running)
		{
			// When auto-rotate is on but rotation handling is not allowed, nothing happens. When
			// auto-rotate is off, the listener is disabled and the orientation is restored after a
			// delay.
			if (accelerometerRotationEnabled && orientationListenerAllowed)
			{
				if (orientationListener != null)
					orientationListener.enable();
			}
			else if (!accelerometerRotationEnabled)
			{
				if (orientationListener != null)
					orientationListener.disable();
				
				new Handler().postDelayed(new RestoreOrientationRunnable(this), 500L);
			}
		}
	}
	
	final void finishWithCleanup()
	{
		resetState();
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		resetState();
		super.onBackPressed();
	}
	
	private void resetState()
	{
		// These static flags outlive the instance, so they are reset before leaving. Otherwise the
		// next launch would inherit stale rotation state.
		landscapeRequested = false;
		configurationChanging = false;
		autoRotate = true;
		orientationListenerAllowed = true;
		rotationHandled = false;
		
		// Only the main activity marks the next launch as fresh. A landscape activity instead
		// reports result 4 to its caller.
		if (!isLandscapeActivity())
			startingFresh = true;
		
		// Tell the calling activity that the landscape activity was left
		if (isLandscapeActivity())
			setResult(4);
	}
	
	final boolean isLandscapeActivity()
	{
		return (this instanceof QuickSearchNormalLandscape) || (this instanceof QuickSearchReversedLandscape);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// This tells the other rotation logic that a configuration change is in progress. The
		// array returned below must keep the order that onCreate reads: position first, then the
		// landscape flag.
		configurationChanging = true;
		if (engineListAdapter != null)
			selectedEnginePosition = engineListAdapter.getSelectedPosition();

		return new Object[] { selectedEnginePosition, landscapeRequested };
	}
}
