/*
 * A preference row that shows an image in its layout's image_view. The settings fragment sets the
 * public fields image and alpha, then calls notifyChanged so that onBindViewHolder applies them on
 * the next bind.
 */
package net.garvovel.QuickSearch.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import net.garvovel.QuickSearch.R;

public class ImageViewPreference extends Preference {
	
	/**
	 * Null makes the row show the default custom website logo drawable instead.
	 */
	public Bitmap image;
	/**
	 * -1 is the marker for leaving the view's alpha as it is; any value from 0 up is applied on
	 * bind.
	 */
	public float alpha = -1;
	
	public ImageViewPreference(Context context) {
		super(context);
		}
	public ImageViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ImageViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ImageViewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	// Opened up so the settings screen can redraw the row after changing image or alpha.
	@Override
	public void notifyChanged() {
		super.notifyChanged();
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {	
	    super.onBindViewHolder(holder);
		
		// The row layout must contain an ImageView with the id image_view, or this cast and the
		// calls after it fail.
		ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.image_view);
		
		if (alpha >= 0) imageView.setAlpha(alpha);
		
		if (image == null)
			imageView.setImageResource(R.drawable.custom_website_logo);
		else
			imageView.setImageBitmap(image);
	
	}
}
