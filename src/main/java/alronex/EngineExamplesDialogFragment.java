package alronex;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.preference.EditTextPreference;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;

public class EngineExamplesDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
    public EditText urlField;
    public ListPopupWindow examplesPopup;

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.urlField = (EditText) view.findViewById(android.R.id.edit);
        // 17 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_URI.
        this.urlField.setRawInputType(17);
        // 6 is IME_ACTION_DONE.
        this.urlField.setImeOptions(6);
        Button button = (Button) view.findViewById(R.id.use_example_from_button);
        // The examples button is optional in the layout; without it no popup can open.
        if (button != null) {
            button.setOnClickListener(new ShowExamplesClickListener(this));
        }
    }

    @Override
    public final void onDialogClosed(boolean z) {
        super.onDialogClosed(z);
        // Only a positive close saves, and surrounding whitespace is trimmed from the URL.
        if (z) {
            ((EditTextPreference) getPreference()).setText(this.urlField.getText().toString().trim());
        }
    }

    @Override
    public final void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        TextView textView = new TextView(getActivity());
        textView.setText(getPreference().getTitle());
        // 17 is Gravity.CENTER.
        textView.setGravity(17);
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        } else {
            textView.setTextColor(-1);
        }
        textView.setTextSize(18.0f);
        int dpToPx = QSApplication.dpToPx(15.0f);
        // Padding is 15 dp on left, top and right and none below.
        textView.setPadding(dpToPx, dpToPx, dpToPx, 0);
        builder.setCustomTitle(textView);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dismisses an open popup so it does not outlive the fragment's activity.
        if (this.examplesPopup != null) {
            this.examplesPopup.dismiss();
            this.examplesPopup = null;
        }
    }
}
