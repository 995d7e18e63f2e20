/*
 * Hosts the settings for a user-defined search engine: the activity adds SearchEnginePrefsFragment
 * once, and the fragment binds the enable switch, web-results URL, suggestion source and logo
 * rows. Preference edits and logo changes set the static settingsChanged flag, which the
 * fragment's onPause reads to rebuild the custom engine, reload the engine order and refresh
 * widgets. A picked logo has its all-transparent borders trimmed on a sampled copy, is scaled to
 * 290 px wide, padded by 20 px and saved as WebsiteLogoImage.png. ImageChoiceDialog finds the
 * fragment by its tag to choose or delete that image.
 */
package net.garvovel.QuickSearch.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import alronex.CustomListPreferenceDialog;
import alronex.EngineExamplesDialogFragment;

import analytics.Analytics;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import search.SearchEngineManager;

import java.io.File;
import java.util.Arrays;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.widget.SearchWidgetUpdater;

public class PrefsCustomSearchEngineActivity extends BaseAppCompatActivity {

	/**
	 * Set by the fragment's change listener, by a saved logo and by ImageChoiceDialog. Because it
	 * is static, it is shared by those classes and outlives any one fragment or activity instance.
	 */
	public static boolean settingsChanged;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The support action bar feature is requested before the action bar is fetched and
		// configured below.
		supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Tablets keep the standard title and only set it explicitly when a custom locale is
			// active. Phones show a custom title view inflated from the AppCompat title layout.
			if (QSApplication.isTablet) {
				actionBar.setHomeButtonEnabled(true);
				if (QSApplication.customLocale != null)
					actionBar.setTitle(R.string.custom_search_engine);
			} else {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
				actionBar.setCustomView(androidx.appcompat.R.layout.abc_action_bar_title_item);
				((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(R.string.custom_search_engine);
			}
		}
		
		QSApplication.logMessage("PrefsCustomSearchEngineActivity.onCreate(). savedInstanceState = " + (savedInstanceState == null ? "null" : "active"));
        
        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores it, so adding it again would stack a second copy. ImageChoiceDialog
        // looks it up by the tag PREFS_FRAGMENT2.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, new SearchEnginePrefsFragment(), "PREFS_FRAGMENT2");
            fragmentTransaction.commit();
        }
        

	}
	
	/**
	 * Overridden only to log before the normal finish.
	 */
	@Override
	public final void finish() {
		QSApplication.logMessage("PrefsCustomSearchEngineActivity.finish()");
		super.finish();
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean response = false;
		
		int id = item.getItemId();
		// The Up button closes the screen; any other item is passed to the superclass.
		if (id == android.R.id.home) {
			finish();
			response = true;
		}
		if (response == false)
			response = super.onOptionsItemSelected(item);
		
		return response;
	}
	
	/**
	 * Holds references to the rows declared in prefs_screen_custom_search_engine and handles
	 * clicks on the enable switch, logo row and preview row.
	 */
	public static class SearchEnginePrefsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
		
		public CustomEditTextPreference webResultsPref;
		public CustomListPreference suggestionsPref;
		public PreferenceScreen logoPref;
		public ImageViewPreference previewPref;
		public TwoStatePreference enablePref;
		public SharedPreferences prefs;

		
		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The casts on findPreference below require the XML to declare each key with exactly
			// that preference class.
			addPreferencesFromResource(R.xml.prefs_screen_custom_search_engine);	
			
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			enablePref = (TwoStatePreference) findPreference("enableCustomSearchEngine");
			webResultsPref = (CustomEditTextPreference) findPreference("customSearchEngineWebResultsURL");
			logoPref = (PreferenceScreen) findPreference("chooseWebsiteLogo");
			logoPref.setOnPreferenceClickListener(this);
			previewPref = (ImageViewPreference) findPreference("imagePreview");
			previewPref.setOnPreferenceClickListener(this);
			
			// Setting logo
			if (prefs.getBoolean("customWebsiteLogoUsed", false)) {
				// The logo is read back from the app files directory only when
				// customWebsiteLogoUsed says that onActivityResult saved one.
				String imagePath = BitmapIoUtils.getFilesDirPath(getActivity()) + "WebsiteLogoImage.png";
				previewPref.image = BitmapIoUtils.decodeFile(imagePath);
				previewPref.notifyChanged();
			}
			
			// An alpha of 1 shows the preview fully opaque while the engine is enabled, and 0.5
			// dims it while disabled; onPreferenceClick keeps this in step with the switch.
			if (enablePref.isChecked()) {
				updateEnabledSummary();
				previewPref.alpha = 1;
			} else 
				previewPref.alpha = 0.5f;
			enablePref.setOnPreferenceClickListener(this);
			
			suggestionsPref = (CustomListPreference) findPreference("customSearchEngineSuggestionsURL");
			CharSequence[] entries = { suggestionsPref.getContext().getString(R.string.no_suggestions) };
			// Until the dialog is opened, the list holds a single entry: the display name stored
			// under the key plus "DisplayName", or the no-suggestions text if none is stored.
			entries[0] = suggestionsPref.getSharedPreferences().getString(suggestionsPref.getKey() + "DisplayName", (String) entries[0]);
			suggestionsPref.setEntries(entries);
            CharSequence entryValue = suggestionsPref.getValue();
            // A missing value becomes an empty string, so the single-entry value array never holds
            // null and the saved value matches its only entry.
            if (entryValue == null) entryValue = "";
            CharSequence[] entryValues = { entryValue };
    		suggestionsPref.setEntryValues(entryValues);
    		suggestionsPref.setValue(entryValue.toString());
    		
    		// The listener is kept in a field so that onDestroy can unregister the same instance.
    		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		}
		
		@Override
		public final void onActivityCreated (Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Thin divider between the preferences
			Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
			setDivider(divider);
			// The divider is 0.5 dp in pixels; invalidateItemDecorations redraws rows already laid
			// out with the new divider.
			int dividerThickness = QSApplication.dpToPx(0.5f);
			setDividerHeight(dividerThickness);
			getListView().invalidateItemDecorations();
				
		}
		
		@Override
		public final boolean onPreferenceClick(Preference preference) {
			if (preference == enablePref) {
				// By the time this listener runs, TwoStatePreference has already applied the
				// toggle, so isChecked gives the new state.
				if (enablePref.isChecked()) {
					updateEnabledSummary();
					previewPref.alpha = 1;
				} else {
					String summary = enablePref.getContext().getString(R.string.disabled);
					// The summary is replaced only when it differs from the current one, with a
					// null on either side compared explicitly.
					if ((summary == null && enablePref.getSummary() != null) || 
							(summary != null && !summary.equals(enablePref.getSummary()))) {
						enablePref.setSummary(summary);
					}
					previewPref.alpha = 0.5f;
				}
			}
			else if (preference == logoPref) {
				Analytics.logEvent("Custom_Search_Engine", "Choose_Image_Clicked (from pref)");
				showImagePicker();
			} else if (preference == previewPref) {
				Analytics.logEvent("Custom_Search_Engine", "Image_Preview_Clicked");
				// The dialog is shown in the activity's fragment manager; it later reaches this
				// fragment through that manager by tag.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				ImageChoiceDialog dialog = new ImageChoiceDialog();
				Bundle args = new Bundle();
				dialog.setArguments(args);
		        dialog.show(fragmentManager, "dialogCD");
			}

			// Returning false keeps the default click handling for every row.
			return false;
		}
		
		@Override
		public final void onDisplayPreferenceDialog(Preference preference) {		
			PreferenceDialogFragmentCompat fragment = null;
			
			if (preference == suggestionsPref) {
				// The suggestion choices are rebuilt from the current engine order each time the
				// dialog opens, replacing the single saved entry set up in onCreatePreferences.
				CharSequence[] entries;
				CharSequence[] entryValues;
				int[] entryIds;
				int suggestionEngines;
				
				// Get entries and their values
				if (SearchEngineManager.engineOrder.contains(-1)) 
					suggestionEngines = SearchEngineManager.engineOrder.size() - 1;
				else
					suggestionEngines = SearchEngineManager.engineOrder.size();
				// One extra slot is added for the no-suggestions choice at index 0, which has ID
				// -2 and an empty URL; entries equal to -1 in engineOrder are left out.
				suggestionEngines ++;
				entries = new CharSequence[suggestionEngines];
				entryIds = new int[suggestionEngines];
				// Add no suggestions
				entries[0] = getString(R.string.no_suggestions);
				entryIds[0] = -2;
				// j counts only the engines that are kept, so the arrays stay packed. For
				// engineOrder [3, -1, 5] the entries become [no suggestions, name of 3, name of 5]
				// and the IDs become [-2, 3, 5].
				int j = 0;
				for (int i = 0; i < SearchEngineManager.engineOrder.size(); i++) {
					if (SearchEngineManager.engineOrder.get(i) != -1) {
						entries[j + 1] = SearchEngineManager.getName(SearchEngineManager.engineOrder.get(i));
						entryIds[j + 1] = SearchEngineManager.engineOrder.get(i);
						j++;
					}
				}
				
				entryValues = new CharSequence[suggestionEngines];
				entryValues[0] = "";
				j = 0;
				// Here -1 is skipped in the same way, so each suggest URL lines up by index with
				// its name and ID.
				for (int i = 0; i < SearchEngineManager.engineOrder.size(); i++) {
					if (SearchEngineManager.engineOrder.get(i) != -1) {
						entryValues[j + 1] = SearchEngineManager.engines.get(SearchEngineManager.engineOrder.get(i)).suggestUrl;
						j++;
					}
				}		

				// This is read before the arrays are replaced, so getEntry resolves the current
				// value against the old single-entry arrays and returns the saved display name.
				CharSequence previousValue = suggestionsPref.getEntry();

				// Assign entries and values
				suggestionsPref.setEntries(entries);
				suggestionsPref.setEntryValues(entryValues);
				suggestionsPref.suggestionIds = entryIds;

				// Set selected value
	        	String savedValue = suggestionsPref.getValue();
	            // No value saved yet: select the first entry.
	            if (savedValue == null || savedValue.equals("")) {
	            	if (suggestionsPref.getEntryValues() != null) {
	            		suggestionsPref.setValue(suggestionsPref.getEntryValues()[0].toString());
	            	}
	            } else {
	            	// When a value is already saved, the entry text read before the swap becomes
	            	// the summary, if it is not empty.
	            	if (previousValue != null && previousValue.length() > 0) 
	            		suggestionsPref.setSummary(previousValue);
	            }
	            
				// The dialog gets the preference key in its arguments and this fragment as its
				// target, which is how PreferenceDialogFragmentCompat finds its preference.
				fragment = new CustomListPreferenceDialog();
				// Add preference key to fragment args
				String key = preference.getKey();
				Bundle args = new Bundle();
		        args.putString("key", key);
		        fragment.setArguments(args);
		        fragment.setTargetFragment(this, 0);
		        fragment.show(getParentFragmentManager(), "CustomListPrefDialog-Suggestions");
			} else if (preference == webResultsPref) {
				// The web-results URL row opens EngineExamplesDialogFragment in place of the plain
				// edit-text dialog, with the same key and target setup.
				fragment = new EngineExamplesDialogFragment();
				// Add preference key to fragment args
				String key = preference.getKey();
				Bundle args = new Bundle();
		        args.putString("key", key);
		        fragment.setArguments(args);
		        fragment.setTargetFragment(this, 0);
		        fragment.show(getParentFragmentManager(), "CustomEditTextPrefDialog-WebResults");
			}
			
	        // fragment is non-null only in the two cases above; every other dialog preference gets
	        // the default dialog.
	        if (fragment == null)
	            super.onDisplayPreferenceDialog(preference);
		}
	    
	    /**
	     * This runs for every change while registered. Keys not in the switch still set
	     * settingsChanged, and a name change also rebuilds the custom engine immediately.
	     */
	    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				String analyticsEvent = null;
				switch (key) {
					case "enableCustomSearchEngine":
						if (prefs.getBoolean("enableCustomSearchEngine", false))
							analyticsEvent = "Switched_On";
						else
							analyticsEvent = "Switched_Off";
						break;
					case "customSearchEngineWebResultsURL":
						analyticsEvent = "Web_Results_URL_Set";
						break;
					case "customSearchEngineName":
						SearchEngineManager.addCustomEngine(getContext());
						analyticsEvent = "Name_Changed";
						break;
					case "customSearchEnginePositionInList":
						// The logged position falls back to "beginning" when nothing is stored.
						analyticsEvent = "Position_In_List_Set_As: " + prefs.getString("customSearchEnginePositionInList", "beginning");
						break;
				}
				if (analyticsEvent != null)
					Analytics.logEvent("Custom_Search_Engine", analyticsEvent);
				
				settingsChanged = true;
			}	    	
	    };
	    
	    /**
	     * Sets the "enabled" summary and colors all of it with the accent color from
	     * chooseAccentColorPref, or vivid green if none is stored.
	     */
	    public final void updateEnabledSummary() {
	    	String summary = enablePref.getContext().getString(R.string.enabled);
			if ((summary == null && enablePref.getSummary() != null) || 
					(summary != null && !summary.equals(enablePref.getSummary()))) {
				enablePref.setSummary(summary);
			}		
			
			int accentColor = prefs.getInt("chooseAccentColorPref", ContextCompat.getColor(getContext(), R.color.accent_vivid_green));
			SpannableString summaryFormatted = new SpannableString(enablePref.getSummary().toString());
			// The span runs from index 0 to the text length, so the whole summary takes the accent
			// color.
			summaryFormatted.setSpan(new ForegroundColorSpan(accentColor), 0, summaryFormatted.length(), 0);
			if (!summaryFormatted.equals(enablePref.getSummary())) {
				enablePref.setSummary(null); // setSummary skips text equal to the current one, spans aside
				enablePref.setSummary(summaryFormatted);
			}		
	    }
		
		// Image methods
		
		private static final int REQUEST_CODE_CHOOSE_LOGO = 1;


		/**
		 * This is called from the logo row and from ImageChoiceDialog, and the pick comes back in
		 * onActivityResult under REQUEST_CODE_CHOOSE_LOGO. If no app handles ACTION_PICK for
		 * images, the user sees a toast and the exception is recorded.
		 */
		public final void showImagePicker() {
			// Start the system image picker
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			try {
		    	startActivityForResult(intent, REQUEST_CODE_CHOOSE_LOGO);
		    } catch (ActivityNotFoundException e) {
		    	Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_LONG).show();
		    	FirebaseCrashlytics.getInstance().recordException(e);
		    }
		}
		
		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);

			// Only a successful result for this request code is processed; a cancel or any other
			// code does nothing.
			if (requestCode == REQUEST_CODE_CHOOSE_LOGO && resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = intent.getData();
				long startTime = System.currentTimeMillis(); 
				
				Runtime runtime = Runtime. getRuntime();
			    // The start time and used heap are sampled here so the cost of all the processing
			    // can be logged at the end.
			    long usedMemBefore = runtime.totalMemory() - runtime.freeMemory();
				
			    // Load a down-sampled copy to look for transparent borders.
			    // No need to load it with a high res for that.
			    BitmapIoUtils.DecodedBitmap cropResult = null;
			    // The picked URI is decoded with 2048 as the size argument. A null result skips
			    // trimming and leaves cropResult null, which leads to the error toast.
			    Bitmap sampledBitmap = BitmapIoUtils.decodeSampledBitmap(getActivity(), selectedImageUri, null, 2048);
			    if (sampledBitmap != null) {
			    	int height = sampledBitmap.getHeight();
			    	int width = sampledBitmap.getWidth();
			    	// The bounds start as the full image, so an image without empty borders keeps
			    	// its size.
			    	int bottom = height - 1;
			    	int top = 0;
			    	int left = 0;
			    	int right = width - 1;
			    	
					// Check if top is cropped
					int[] row0 = new int[width];
			    	// row0 stays all zero. A pixel value of 0 is fully transparent, so a row equal
			    	// to row0 counts as empty.
			    	int[] rowPixels = new int[width];

			    	Arrays.fill(row0, 0);
			    	// top becomes the first row that is not empty; if every row is empty it stays
			    	// 0.
			    	for (int i = 0; i < height; i++) {
			    		sampledBitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
			   	   	   	if (!Arrays.equals(row0, rowPixels)) {
			   	   	   		top = i;
			   	   	   		break;
			   	   	   	}
			    	}
			    	  
			    	// Check if bottom is cropped
			    	for (int i = height - 1; i >= top; i--) {
			    		sampledBitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
			   	   	   	if (!Arrays.equals(row0, rowPixels)) {
			   	   	   		bottom = i;
			   	   	   		break;
			   	   	   	}
			    	}
			   	  
			    	// Check if left side is cropped
			    	int[] column0 = new int[height];
			    	int[] columnPixels = new int[height];

			    	Arrays.fill(column0, 0);
			    	// Columns are read with stride 1 into a height-long array. They span all rows,
			    	// but rows outside top..bottom are all zero, so the result is the same.
			    	for (int i = 0; i < width; i++) {
			    		sampledBitmap.getPixels(columnPixels, 0, 1, i, 0, 1, height);
			   	   	   	if (!Arrays.equals(column0, columnPixels)) {
			   	   	   		left = i;
			   	   	   		break;
			   	   	   	}
			    	}
			    	  
			    	// Check if right side is cropped
			    	for (int i = width - 1; i >= left; i--) {
			    		sampledBitmap.getPixels(columnPixels, 0, 1, i, 0, 1, height);
			   	   	   	if (!Arrays.equals(column0, columnPixels)) {
			   	   	   		right = i;
			   	   	   		break;
			   	   	   	}
			    	}
			    	 	
			    	// Example: in a 100x80 sample with pixels only in rows 10..69 and columns
			    	// 5..94, newWidth is 94-5+1 = 90 and newHeight is 69-10+1 = 60, so a 90x60
			    	// crop is made.
			    	int newWidth = right - left + 1;
			    	int newHeight = bottom - top + 1;
			   	   	  
			    	// cropResult.cropped marks that a cropped bitmap exists; otherwise the original
			    	// URI is decoded again directly.
			    	if (width != newWidth || height != newHeight)
			    		cropResult = new BitmapIoUtils.DecodedBitmap(Bitmap.createBitmap(sampledBitmap, left, top, newWidth, newHeight), true);
			    	else
			    		cropResult = new BitmapIoUtils.DecodedBitmap(null, false);
			    }
			    
			    // cropResult is null only when the sampled decode failed.
			    if (cropResult == null) {
			    	Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
			    } else {
			    	// A cropped bitmap has to be saved to disk before it is loaded at its final size.
			    	String filesDir = BitmapIoUtils.getFilesDirPath(getActivity());
			    	Bitmap bmpOriginal;
			    	// A crop is written to CroppedImage.png and decoded back from that path;
			    	// otherwise the picked URI is decoded again. Both decodes use 290 as the size
			    	// argument.
			    	if (cropResult.cropped) {
			    		String pathTmp = filesDir + "CroppedImage.png";
			    		BitmapIoUtils.saveBitmapAsPng(cropResult.bitmap, pathTmp);
			    		// The crop is recycled right after saving, before the next decode
			    		// allocates another bitmap.
			    		cropResult.bitmap.recycle();
			    		bmpOriginal = BitmapIoUtils.decodeSampledBitmap(null, null, filesDir + "CroppedImage.png", 290);
			    	} else {
			    		bmpOriginal = BitmapIoUtils.decodeSampledBitmap(getActivity(), selectedImageUri, null, 290);
			    	}
			    	
			    	if (bmpOriginal == null) Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
			    	else {
			    		// The scale makes the width exactly 290. For example, a 580x200 decode
			    		// scales by 0.5 to 290x100, and 20 px of transparent padding on each side
			    		// makes a 330x140 logo.
			    		float scale = 290f / bmpOriginal.getWidth();
			    		Bitmap bmpResized = Bitmap.createScaledBitmap(bmpOriginal, Math.round(bmpOriginal.getWidth() * scale), Math.round(bmpOriginal.getHeight() * scale), true);
			    		int width = bmpResized.getWidth();
			    		int height = bmpResized.getHeight();
			    		int padding = 20;
			    		Bitmap bmp = Bitmap.createBitmap(width + padding * 2, height + padding * 2, bmpResized.getConfig());
			    		Canvas canvas = new Canvas(bmp);
			    		canvas.drawColor(Color.TRANSPARENT);
			    		canvas.drawBitmap(bmpResized, padding, padding, null);
			    		BitmapIoUtils.saveBitmapAsPng(bmp, filesDir + "WebsiteLogoImage.png");
			    		
			    		// The flag lets onCreatePreferences reload the file next time, and setting
			    		// the in-memory bitmap updates the row now.
			    		prefs.edit().putBoolean("customWebsiteLogoUsed", true).apply();
			    		
			    		previewPref.image = bmp;
			    		previewPref.notifyChanged();			    		
			    		
			    		settingsChanged = true;
			    	}
			    	
			    	// Delete cropped image if it exists
			    	File imageFile = new File(filesDir + "CroppedImage.png");
					if (imageFile.exists()) imageFile.delete();
			    }
			    
			    long timeTaken = System.currentTimeMillis() - startTime;
		        runtime = Runtime. getRuntime();
		        long usedMemAfter = runtime.totalMemory() - runtime.freeMemory();
		        int oneMB = 1024 * 1024;
		        // The time is rounded to the nearest 100 ms, so 1234 ms logs 1200. The memory
		        // figure is the change in used heap in whole MB and can be negative if garbage was
		        // collected in between.
		        long timeTakenRounded = Math.round((timeTaken / 100d)) * 100;
		        int memUsed = Math.round(((float) (usedMemAfter - usedMemBefore) / oneMB));
		        Analytics.logEvent("Custom_Search_Engine", "Process_Gallery_Image, time taken: " + timeTakenRounded + " ms");
		        Analytics.logEvent("Custom_Search_Engine", "Process_Gallery_Image, mem used: " + memUsed + " MB");
			}
		}
		
		@Override
		public final void onPause() {
			super.onPause();
			
			// Changes are applied on pause, not on each edit. Because the flag is static, changes
			// made through ImageChoiceDialog are applied here too.
			if (settingsChanged) {
				SearchEngineManager.addCustomEngine(getActivity());
				SearchEngineManager.loadOrder();
				SearchWidgetUpdater.updateWidgets(getActivity().getApplicationContext());
			}
		}

		@Override
		public final void onDestroy() {
			super.onDestroy();
			
			// This pairs with the registration in onCreatePreferences.
			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		}
		
	}
	
	/**
	 * A dialog with choose, delete and cancel buttons, told apart by the Integer tags 1, 2 and 3
	 * set in onCreateDialog.
	 */
	public static class ImageChoiceDialog extends DialogFragment implements View.OnClickListener {
		
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {	 
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_or_delete_image, null);
	        builder.setView(contentView);
	        builder.setCustomTitle(LayoutInflater.from(getActivity()).inflate(R.layout.centered_drawable_and_textview, null));
	        
	        Button button = (Button) contentView.findViewById(R.id.choose_image);
	        button.setTag(1);
	        button.setOnClickListener(this);
	        button = (Button) contentView.findViewById(R.id.delete_image);
	        button.setTag(2);
	        button.setOnClickListener(this);
	        button = (Button) contentView.findViewById(R.id.cancel_button);
	        button.setTag(3);
	        button.setOnClickListener(this);
	        
	        return builder.create();
	    }

		@Override
		public final void onClick(View v) {
			
			// getTag returns a boxed Integer, so equals compares it by value with 3.
			if (v.getTag().equals(3)) {
				dismiss();
			} else {
				
				// The fragment is found by the tag the activity added it under. Both actions do
				// nothing unless it exists and is visible, but the dialog is dismissed either way.
				SearchEnginePrefsFragment fragment = ((SearchEnginePrefsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PREFS_FRAGMENT2"));
				
				if (v.getTag().equals(1)) {
					if (fragment != null && fragment.isVisible()) {
						Analytics.logEvent("Custom_Search_Engine", "Choose_Image_Clicked (from dialog)");
						fragment.showImagePicker();
					}
				} else if (v.getTag().equals(2)) {
					if (fragment != null && fragment.isVisible()) {
						Analytics.logEvent("Custom_Search_Engine", "Delete_Image_Clicked (from dialog)");		
						// Clearing the flag, deleting the file and nulling the preview image makes
						// the row fall back to the default logo drawable.
						fragment.prefs.edit().putBoolean("customWebsiteLogoUsed", false).apply();
						File imageFile = new File(BitmapIoUtils.getFilesDirPath(fragment.getActivity()) + "WebsiteLogoImage.png");
						if (imageFile.exists()) imageFile.delete();

						fragment.previewPref.image = null;
						fragment.previewPref.notifyChanged();
						
						// Setting the flag makes the fragment's onPause rebuild the engine without
						// the logo.
						settingsChanged = true;
					}
				}	
				dismiss();
			}
		}
	}
}
