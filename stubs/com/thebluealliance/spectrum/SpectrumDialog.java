/*
 * Stand-in for the Spectrum colour picker dialog (the published library is built on the old
 * support library and cannot load beside androidx). It shows the colours given in its arguments
 * as swatches and hands the tapped colour to its listener.
 *
 * Arguments: "title" (CharSequence), "colors" (int[]), "selected_color" (int, marked with a
 * frame), "should_dismiss_on_color_selected" (boolean).
 */
package com.thebluealliance.spectrum;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SpectrumDialog extends DialogFragment {
    public interface OnColorSelectedListener {
        /**
         * Gets only the colour here; the library's listener also gets a boolean saying whether a
         * colour was chosen.
         */
        void onColorSelected(int color);
    }

    private OnColorSelectedListener listener;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int selectedColor = args.getInt("selected_color");
        boolean dismissOnSelection = args.getBoolean("should_dismiss_on_color_selected", true);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);

        LinearLayout swatches = new LinearLayout(requireContext());
        swatches.setGravity(android.view.Gravity.CENTER);
        for (final int color : args.getIntArray("colors")) {
            View swatch = new View(requireContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            if (color == selectedColor) shape.setStroke(size / 8, Color.BLACK);
            swatch.setBackground(shape);
            swatch.setOnClickListener(v -> {
                if (listener != null) listener.onColorSelected(color);
                if (dismissOnSelection) dismiss();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 4, size / 8, size / 4);
            swatches.addView(swatch, params);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence("title"))
                .setView(swatches)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
