/*
 * An edit-text preference that treats its summary as a format pattern and fills in the stored
 * text, so the row shows the value the user typed.
 */
package net.garvovel.QuickSearch.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class CustomEditTextPreference extends EditTextPreference {
	
	public CustomEditTextPreference(Context context) {
		super(context);
	}
	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public final CharSequence getSummary() {
		// getText() is the only format argument, so a summary of "URL: %s" with text "x" shows
		// "URL: x". A summary must be set, because toString() is called on it.
		return String.format(super.getSummary().toString(), getText());
	}

}
