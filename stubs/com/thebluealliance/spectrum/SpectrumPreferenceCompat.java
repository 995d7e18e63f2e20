/*
 * Stand-in for the Spectrum colour preference (androidx version): keeps its colour in the shared
 * preferences under its key and shows it as a round swatch at the end of the row.
 */
package com.thebluealliance.spectrum;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SpectrumPreferenceCompat extends Preference {
    /**
     * Starts at 0, and the stored colour is never read back, whereas the library's preference
     * loads it.
     */
    private int color;

    public SpectrumPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup widgetFrame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) return;
        int size = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
        View swatch = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        swatch.setBackground(shape);
        widgetFrame.removeAllViews();
        widgetFrame.addView(swatch, new ViewGroup.LayoutParams(size, size));
        widgetFrame.setVisibility(View.VISIBLE);
    }
}
