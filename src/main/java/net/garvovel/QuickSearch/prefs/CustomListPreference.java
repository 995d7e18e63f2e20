/*
 * A list preference that also carries an array of engine IDs, one per entry, which the settings
 * fragment fills whenever it rebuilds the entries before opening the list dialog.
 */
package net.garvovel.QuickSearch.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {

	// Search engine IDs of the list entries.
	public int[] suggestionIds;
	
	public CustomListPreference(Context context) {
		super(context);
	}
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * This adds nothing beyond ListPreference's own summary, and being final it cannot be
	 * overridden further.
	 */
	@Override
	public final CharSequence getSummary() {
		return super.getSummary();
	}
}
