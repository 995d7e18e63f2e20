/*
 * Runs a search screen where the user picks an engine from a list or by its logo, types or speaks
 * a query, sees suggestions, and opens the engine's result page with a view intent. onCreate picks
 * the starting engine from one of three sources: a retained rotation value, a widget's stored
 * engine, or the saved preference. It then attaches listener objects that take this activity, and
 * schedules delayed runnables on the shared handler. setSearchEngine switches engineManager and
 * restarts the suggestion task, and the static helpers take the activity to fill the dropdown,
 * report errors or launch a search. onPause saves the engine and cancels callbacks and tasks, and
 * onResume posts the callbacks again.
 */
package net.garvovel.QuickSearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import net.garvovel.QuickSearch.widget.WidgetStateManager;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;

/**
 * setSearchEngine is the SearchEngineListener callback, which is registered on the engine list
 * adapter in onCreate.
 */
public class QuickSearchActivityOldUI extends Activity implements SearchEngineListener
{
	/**
	 * Set only on Honeycomb or later when the device has no menu key, and it makes the action bar
	 * settings item visible.
	 */
	private boolean useActionBar = false;
	
	CustomAutoCompleteTextView searchField;
	boolean keyboardVisible;
	boolean suggestionsLoading = false;
	
	SearchEngineManager engineManager;
	/**
	 * Overwritten from the "virtualKeyboardActionIsSearch" preference in onCreate and again after
	 * the settings screen returns.
	 */
	int imeAction = EditorInfo.IME_ACTION_DONE;
	private TextView.OnEditorActionListener editorActionListener;
	
	SharedPreferences preferences;
	SearchMode searchMode;
	private ImageButton searchButton;
	
	private ImageView engineLogo;
	
	private ListView searchEngineList;
	private boolean showKeyboardImmediately;
	ImageButton keyboardButton;
	
	Button showSuggestionsButton;
	/**
	 * Used both as the dropdown's item click listener and as a runnable posted on the handler.
	 */
	SuggestionClickListener suggestionClickListener = new SuggestionClickListener( this );
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Window features must be requested before setContentView further down, so this runs
		// first.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			if( ApplicationHandle.hasMenuKey )
				requestWindowFeature( Window.FEATURE_NO_TITLE );
			else
			{
				getWindow().requestFeature( Window.FEATURE_ACTION_BAR );
				useActionBar = true;
				getActionBar().setDisplayHomeAsUpEnabled( true );
				getActionBar().setDisplayShowTitleEnabled( false );
			}
		}
		else
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		
		preferences = PreferenceManager.getDefaultSharedPreferences( this );
		
		engineManager = new SearchEngineManager( this );
		
		
		// -1 means the activity was not started from a widget.
		int appWidgetId = getIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 );
		
		
		if ( appWidgetId != -1 )
			showKeyboardImmediately = true;
		else
			showKeyboardImmediately = preferences.getBoolean( "showVirtualKeyboardImmediately", false );
		
		
		// Non-null only after a configuration change, when it holds the list position returned by
		// onRetainNonConfigurationInstance.
		Integer selectedEngine = (Integer) getLastNonConfigurationInstance();
		if( selectedEngine == null )
		{
			Bundle bundle = getIntent().getExtras();
			boolean hasTypedText = ( bundle != null && bundle.getString( "lastTypedTextInSearchField" ) != null );
			
			// The widget's engine is used only when no typed text was carried over, because the
			// locale restart reuses this intent, which may still hold the widget id.
			if( appWidgetId != -1 && !hasTypedText )
				selectedEngine = WidgetStateManager.findEngineIndex( appWidgetId );
			else
			{
				selectedEngine = -1;
				int pref = preferences.getInt( "lastChosenSearchEngine", 0 );
				int defEngine = 0;
				// Maps the stored engine identifier to its list position and stops at the first
				// match, also noting the position of identifier 0 as a fallback. With engineIds
				// [5, 0, 3] and pref 3, the result is position 2. With pref 7 it falls back to
				// position 1, and with no identifier 0 present it falls back to position 0.
				for( int k = 0; selectedEngine == -1 && k < SearchEngineManager.engineIds.size(); k++ )
				{
					int ident = (Integer) SearchEngineManager.engineIds.get( k );
					if( ident == pref )
						selectedEngine = k;
					
					if( ident == 0 )
						defEngine = k;
				}
				
				selectedEngine = selectedEngine == -1 ? defEngine : selectedEngine;
			}
		}
		this.selectedEngine = selectedEngine;
		
		
		if ( preferences.getBoolean( "virtualKeyboardActionIsSearch", true ) )
			imeAction = EditorInfo.IME_ACTION_SEARCH;
		else imeAction = EditorInfo.IME_ACTION_DONE;
		
		
		final int backgroundOpacityLevel = preferences.getInt( "backgroundImageOpacityLevel", 80 );
		// Converts a percentage to the 0-255 alpha range with integer division, so the default 80
		// gives 204.
		final int alpha = backgroundOpacityLevel * 255 / 100;
		
		setContentView( R.layout.search_activity_layout );
		ViewGroup container = (ViewGroup) findViewById( R.id.search_activity_main_layout );
		container.getBackground().setAlpha( alpha ); // 0 - 255
		
		engineLogo = (ImageView) findViewById( R.id.search_engine_logo );
		searchField = (CustomAutoCompleteTextView) findViewById( R.id.search_field );
		// Both calls need searchField, so they come after it is looked up.
		resetSuggestions();
		configureEditor();
		
		showSuggestionsButton = (Button) findViewById( R.id.show_suggestions_button );
		searchButton = (ImageButton) findViewById( R.id.search_button );
		searchButton.setOnClickListener( new SearchButtonClickListener( this ) );
		
		
		findViewById( R.id.clear_text_button ).setOnClickListener( new ClearTextClickListener( this ) );
		
		searchEngineList = (ListView) findViewById( R.id.list_of_search_engines );
		// The adapter starts at the chosen position and also handles item clicks and long clicks.
		engineListAdapter = new EngineListAdapter( this, selectedEngine, false, searchEngineList, R.layout.list_item_search_engine );
		searchEngineList.setAdapter( engineListAdapter );
		searchEngineList.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		searchEngineList.setOnItemClickListener( engineListAdapter );
		searchEngineList.setOnItemLongClickListener( engineListAdapter );
		
		engineLogo.setOnClickListener( new EngineLogoClickListener( this ) );
		
		engineLogo.setOnLongClickListener( new EngineLogoLongClickListener( this ) );
		
		findViewById( R.id.voice_button ).setOnClickListener( new VoiceButtonClickListener( this ) );
		
		engineListAdapter.setSearchEngineListener( this );
		// lastEngineIndex is still -1 here, so the engine is applied even without force.
		setSearchEngine( selectedEngine, false ); // not forced
		
		// This is set after the setSearchEngine call above, so that first call sees false.
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		container.setOnTouchListener( new LayoutTouchListener( this ) );
		
		
		showSuggestionsButton.setOnClickListener( new ShowSuggestionsClickListener( this ) );
		
		
		keyboardButton = (ImageButton) findViewById( R.id.keyboard_button );
		// The keyboard button may be absent from the inflated layout, and the layout listener is
		// attached only when it exists.
		if ( keyboardButton != null )
		{
			keyboardButton.setOnClickListener( new KeyboardButtonClickListener( this ) );

			final View activityRootView = findViewById( R.id.search_activity_main_layout );
			ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
			
			viewTreeObserver.addOnGlobalLayoutListener( new KeyboardLayoutListener( this, activityRootView ) );
		}
		
		
		if ( showKeyboardImmediately )
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );

		
		// Restores text that the locale restart in onActivityResult stored in the intent.
		Bundle bundle = getIntent().getExtras();
		if( bundle != null )
		{
			String lastTypedText = bundle.getString( "lastTypedTextInSearchField" );
			if( lastTypedText != null && lastTypedText.length() > 0 )
			{
				searchField.setText( lastTypedText );
				searchField.setSelection( lastTypedText.length() );
			}
		}
		
		// The watcher is added after the restored text is set, so restoring the text does not
		// trigger it.
		searchField.addTextChangedListener( new SearchTextWatcher( this ) );
		
		// The first suggestion run waits suggestionDelay milliseconds (1000 by default), and the
		// dropdown is shown after 600 ms.
		handler.postDelayed( suggestionClickListener, suggestionDelay );
		handler.postDelayed( showDropdownRunnable, 600 );
		
		searchField.setOnItemClickListener( suggestionClickListener );
		
		// Set here so that the onResume which follows onCreate does not post the same runnables
		// again.
		resumed = true;
		searchMode = SearchMode.ShowSuggestions;
		
		if ( getIntent().getBooleanExtra( "voiceSearchButtonPressed", false ) )
		{
			// The extra is removed so that reusing this intent, as the locale restart does, does
			// not start voice search again.
			getIntent().removeExtra( "voiceSearchButtonPressed" );
			startVoiceSearch();
		}
		
		// Hides the keyboard after 5 seconds unless onPause removes the callback first.
		handler.postDelayed( hideKeyboardRunnable, 5000 );
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
    final void startVoiceSearch()
	{
		Intent recognizerIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
		recognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
		// Turns a locale string such as "en_US" into "en-US" for the recognizer's language
		// preference.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			recognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.getDefault().toString().replace( '_', '-' ) );
		
		// The prompt names the engine at the list's selected position.
		int engine = (Integer) SearchEngineManager.engineIds.get( engineListAdapter.getSelectedPosition() );
		recognizerIntent.putExtra( RecognizerIntent.EXTRA_PROMPT, getString( R.string.speak_your_search ) + SearchEngineManager.getName( engine ) );

		try
		{
			// Request code 6 is handled by the speech branch of onActivityResult, and if no
			// recognizer exists nothing happens.
			startActivityForResult( recognizerIntent, 6 );
		}
		catch ( ActivityNotFoundException ane )
		{
			// voice recognition is not available on this device
		}
	}
	
	EngineListAdapter engineListAdapter;
	/**
	 * Holds a list position, not an engine identifier, and is mapped through
	 * SearchEngineManager.engineIds where an identifier is needed.
	 */
	int selectedEngine;
	
	ArrayAdapter suggestionAdapter;
	/**
	 * resets ListAdapter to empty one with no elements
	 */
	final void resetSuggestions()
	{
		suggestions.clear();
		suggestionAdapter = new ArrayAdapter( QuickSearchActivityOldUI.this,
				R.layout.garvovel_simple_dropdown_item_1line, R.id.suggestion_textview, suggestions );
		
		searchField.setAdapter( suggestionAdapter );
	}
	
	private void configureEditor()
	{
		// The listener is created once and reused when this runs again after the settings screen
		// returns.
		if ( editorActionListener == null )
			editorActionListener = new SearchEditorActionListener( this );
		
		searchField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		
		// imeAction must already be updated by the caller, since it is read here.
		searchField.setImeOptions( imeAction );
		searchField.setOnEditorActionListener( editorActionListener );
	}
	
	
	private boolean isLandscape;
	
	@Override
	public final void setSearchEngine( int position, boolean force )
	{
	    // A repeated selection of the same position is ignored unless force is true.
	    if( lastEngineIndex != position || force )
	    {
	    	lastEngineIndex = position;
	        final int engine = (Integer) SearchEngineManager.engineIds.get( position );
	        engineManager.setEngine( engine );
	        
	        searchField.setHint( SearchEngineHints.getSearchLabel( this, engine ) );
	        engineLogo.setImageResource( SearchEngineManager.getLogoResId( engine ) );
	        
            // Fades the new logo in over 1.5 s, and setFillAfter keeps the fully visible end
            // state.
            AlphaAnimation anim = new AlphaAnimation( 0.0f, 1.0f );
            anim.setDuration( 1500 );
            engineLogo.setAnimation( anim );
            anim.setFillAfter( true );
	        
	        String enteredText = searchField.getText().toString();
	        if ( enteredText.length() == 0 )
	        {
				if ( isLandscape )
					searchField.setText( "" );
	        }
	        else
	        {
	            // Stops any running suggestion request and starts a fresh task, so suggestions for
	            // the existing text come from the new engine.
	            suggestionsTask.cancel( true );
	            suggestionsTask = new SuggestionsTask( this );
	        	suggestionsTask.execute( enteredText );
	        }
	    }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu, menu );
		
		// The action bar copy of the settings item is made visible only in action bar mode.
		if( useActionBar )
			menu.findItem( R.id.menu_settings_button_actionbar ).setVisible( true );
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected( item );
		
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				// With the action bar, home is the up arrow enabled in onCreate, and it closes
				// this screen.
				finish();
				return true;
			
			case R.id.menu_settings_button_actionbar:
			case R.id.menu_settings:
				Intent i = new Intent().setClass( this, Preferences.class );
				i.putExtra( "OldUIisInUse", true );
				// Request codes 1 (settings) and 2 (locale chooser) select the matching branches
				// in onActivityResult.
				startActivityForResult( i, 1 );
				return true;
			
			case R.id.menu_change_locale:
				Intent locale = new Intent().setClass( this, LocaleChooserActivity.class );
				locale.putExtra( "OldUIisInUse", true );
				startActivityForResult( locale, 2 );
				return true;
		}
		
		return false;
	}
	
	/**
	 * handles the results of the settings, the locale chooser and speech recognition
	 */
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
    	if( requestCode == 1 )
    	{
    		if( data != null )
	    	{
		    	// -1 means the settings screen returned no opacity level, so the background is
		    	// left alone.
		    	int backgroundOpacityLevel = data.getIntExtra( "backgroundImageOpacityLevel", -1 );
	    		if( backgroundOpacityLevel != -1 )
	    			new BackgroundOpacityUpdater( this ).setOpacity( backgroundOpacityLevel );
	    		
	    		if( data.getBooleanExtra( "customizeSearchEngines", false ) )
	    		{
	    			engineListAdapter.refresh( 0 );
	    		}
	    	}
    		
			// The preference is read again because the settings screen may have changed it, and
			// configureEditor then applies the new action.
			if ( preferences.getBoolean( "virtualKeyboardActionIsSearch", true ) )
				imeAction = EditorInfo.IME_ACTION_SEARCH;
			else imeAction = EditorInfo.IME_ACTION_DONE;
			
			configureEditor();
			
			SearchEngineManager.refreshSettings( this );
    	}
    	else if( requestCode == 2 )
    	{
    		Locale oldLocale = Locale.getDefault();
			Locale newLocale = LocaleChooserActivity.getCustomLocale( this, resultCode );
			
			// Nothing happens when the chooser returns no locale or the current one.
			if( newLocale != null && !oldLocale.equals( newLocale ) )
			{
				Locale.setDefault( newLocale );
				
				Configuration config = getBaseContext().getResources().getConfiguration();
		        config.locale = newLocale;
		        getBaseContext().getResources().updateConfiguration( config, getBaseContext().getResources().getDisplayMetrics() );
		        
		        // After changing the locale, the activity restarts with its own intent, carrying
		        // the typed text so onCreate can restore it, and then refreshes the widgets.
		        onConfigurationChanged( config );
		        
		        Intent i = getIntent();
		        i.putExtra( "lastTypedTextInSearchField", searchField.getText().toString() );
		        
		        finish();
		        startActivity( i );
		        
		        net.garvovel.QuickSearch.widget.SearchWidgetUpdater.updateWidgets( this );
			}
    	}
    	else if( requestCode == 6 ) // speech-to-text
    	{
    		if( resultCode == RESULT_OK )
            {
    			ArrayList<String> matches = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
    			
    			// Only the first recognition result is used, and only when it is non-empty.
    			if( matches != null && matches.size() > 0 && matches.get( 0 ).length() > 0 )
    			{
    				String result = matches.get( 0 );
                	searchField.setText( result );
                	searchField.setSelection( result.length() );
    			}
            }
    		
    		// When launched from a widget, the id is removed so this happens once, and a runnable
    		// is posted 700 ms later.
    		if( getIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1 ) != -1 )
    		{
    			getIntent().removeExtra( AppWidgetManager.EXTRA_APPWIDGET_ID );
    			
    			handler.postDelayed( new VoiceResultSearchRunnable( this ), 700 );
    		}
    	}
	}
    
    /**
     * shows a message for a failed suggestion request and slows down further requests
     */
    static boolean handleConnectionError( QuickSearchActivityOldUI ui )
    {
    	// Returns true whenever engineManager holds a last error. An UnknownHostException shows
    	// the no-connection toast and sets the delay to 5000 ms, and a SocketException shows the
    	// limited-connection toast and sets it to 2000 ms. Any other error counts as failed but
    	// changes nothing.
    	Exception error = ui.engineManager.getLastError();
    	boolean failed;
    	if( error != null )
    	{
    		failed = true;
    		if( error instanceof UnknownHostException )
    		{
    			Toast.makeText( ui, R.string.no_internet_connection, Toast.LENGTH_SHORT ).show();
    			ui.suggestionDelay = 5000;
    		}
    		if( error instanceof SocketException )
    		{
    			Toast.makeText( ui, R.string.limited_internet_connection, Toast.LENGTH_SHORT ).show();
    			ui.suggestionDelay = 2000;
    		}
    	}
    	else
    		failed = false;
    	
    	return failed;
    }
    
    static void showSuggestions( QuickSearchActivityOldUI ui )
    {
    	// Refills the dropdown from engineManager's suggestions, converting each one from HTML,
    	// and stops at the first null entry.
    	ui.suggestionAdapter.clear();
    	try
    	{
    		for( String suggestion : (ArrayList<String>) ui.engineManager.getSuggestions() )
    		{
    			if( suggestion != null )
    			{
    				ui.suggestionAdapter.add( Html.fromHtml( suggestion ) );
    				continue;
    			}
    			break;
    		}
    	}
    	catch ( ConcurrentModificationException e ) {}
    	
    	// The dropdown is shown only while the activity is resumed.
    	if( ui.resumed )
    		ui.searchField.showDropDown();
    }

    
    final void hideKeyboard()
	{
		InputMethodManager manager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
		manager.hideSoftInputFromWindow( searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}
    
    static void showKeyboard( QuickSearchActivityOldUI ui )
    {
    	InputMethodManager manager = (InputMethodManager) ui.getSystemService( INPUT_METHOD_SERVICE );
    	manager.showSoftInput( ui.searchField, InputMethodManager.SHOW_IMPLICIT );
    }
	
	boolean resumed = false;
	Runnable showDropdownRunnable = new ShowDropdownRunnable( this );
	private Runnable hideKeyboardRunnable = new HideKeyboardRunnable( this );
	PendingTask pendingTask = new PendingTask( this );
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Converts the selected list position back to an engine identifier and stores it under
		// "lastChosenSearchEngine", which onCreate reads on the next start.
		searchField.dismissDropDown();
		
		SharedPreferences.Editor edit = preferences.edit();
		selectedEngine = engineListAdapter.getSelectedPosition();
		edit.putInt( "lastChosenSearchEngine", (Integer) SearchEngineManager.engineIds.get( selectedEngine ) ).commit();
		
		// Removes all three delayed runnables so none run while paused, but onResume reposts only
		// the first two.
		handler.removeCallbacks( suggestionClickListener );
		handler.removeCallbacks( showDropdownRunnable );
		handler.removeCallbacks( hideKeyboardRunnable );
		
		// Clearing this stops showSuggestions from opening the dropdown and lets onResume
		// reschedule.
		resumed = false;
		
		suggestionsTask.cancel( true );
		pendingTask.cancel( true );
		
		((ApplicationHandle) getApplication() ).releaseResources();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
        if( !resumed )
		{
			handler.postDelayed( suggestionClickListener, suggestionDelay );
			handler.postDelayed( showDropdownRunnable, 600 );
			
			resumed = true;
		}
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		if ( engineListAdapter != null )
			selectedEngine = engineListAdapter.getSelectedPosition();
		
		// The position is autoboxed and read back in onCreate through
		// getLastNonConfigurationInstance.
		return selectedEngine;
	}
	
	
	/* search suggestions: */
	Handler handler = new Handler();
	int lastEngineIndex = -1;
	private ArrayList<String> suggestions = new ArrayList<String>();
	SuggestionsTask suggestionsTask = new SuggestionsTask( this );
	/**
	 * handleConnectionError raises this after network errors.
	 */
	int suggestionDelay = 1000; // 1s
	
	public final void setSuggestionDelay( int delay )
	{
		suggestionDelay = delay;
	}
	
	static void launchSearch( QuickSearchActivityOldUI ui, String query, boolean checkLocation )
	{
		ui.hideKeyboard();
		// Builds the engine's URL for the query before the weather check, which may show a dialog
		// instead of searching.
		Uri uri = Uri.parse( ui.engineManager.buildSearchUrl( query ) );
		
		// For a weather search with an unknown location, this dialog replaces the search when
		// checkLocation is true, and OK hands control to LocationDialogClickListener.
		if( checkLocation && ui.engineManager.isWeatherSearch() && ui.engineManager.isLocationUnknown() )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( ui );
			builder.setIcon( R.mipmap.garvovel_quick_search_icon );
			builder.setTitle( R.string.weather_error_unknown_location );
			builder.setMessage( R.string.weather_error_unknown_location_message );
			builder.setNegativeButton( android.R.string.cancel, null );
			builder.setPositiveButton( android.R.string.ok, new LocationDialogClickListener( ui ) );
			builder.create().show();
		}
		else
		{
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			try
			{
				ui.startActivity( intent );
				// Closes this screen only after the browser started and the
				// "finishAppWhenBrowserLaunched" preference is on.
				if( ui.preferences.getBoolean( "finishAppWhenBrowserLaunched", false ) )
					ui.finish();
			}
			catch ( ActivityNotFoundException e )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( ui );
				builder.setTitle( "Error launching Browser" );
				builder.setMessage( "Have you uninstalled the web browser?" );
				builder.create().show();
			}
			
			// The translation notice is shown once, because the shared flag is cleared after the
			// toast.
			if( SearchEngineManager.translationNoticePending )
			{
				Toast.makeText( ui, R.string.translation_powered_by_google_translate, Toast.LENGTH_LONG ).show();
				SearchEngineManager.translationNoticePending = false;
			}
			
			// Clears the text 500 ms later when "autoClearText" is on.
			if( ui.preferences.getBoolean( "autoClearText", false ) )
				ui.handler.postDelayed( new ClearTextRunnable( ui ), 500 );
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		// The ad view is torn down before the superclass destroys the activity.
		AdView adView = (AdView) findViewById( R.id.adView );
		adView.removeAllViews();
		adView.destroy();
		super.onDestroy();
	}
	
}
