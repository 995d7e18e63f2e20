/*
 * Edit-text preference dialog for a search URL. Binding the view sets the text field up for URI
 * input with a Done action, and wires an optional button to open a popup of example engines. On a
 * positive close the trimmed field text becomes the preference value. The dialog gets a centred
 * custom title, and detaching dismisses any popup still open. The field and popup are public so
 * ShowExamplesClickListener can fill and store them.
 */
package alronex;

import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
        this.urlField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        this.urlField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Button button = (Button) view.findViewById(R.id.use_example_from_button);
        // The button is optional; a layout without it simply offers no examples.
        if (button != null) {
            button.setOnClickListener(new ShowExamplesClickListener(this));
        }
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A URL typed with leading or trailing spaces is saved without them.
        if (positiveResult) {
            ((EditTextPreference) getPreference()).setText(this.urlField.getText().toString().trim());
        }
    }

    @Override
    public final void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        TextView textView = new TextView(getActivity());
        textView.setText(getPreference().getTitle());
        textView.setGravity(Gravity.CENTER);
        // setTextAppearance(int) needs API 23, so older devices get plain white text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        } else {
            textView.setTextColor(Color.WHITE);
        }
        textView.setTextSize(18.0f);
        // The 15 dp padding applies to the top and both sides, with none at the bottom.
        int dpToPx = QSApplication.dpToPx(15.0f);
        textView.setPadding(dpToPx, dpToPx, dpToPx, 0);
        builder.setCustomTitle(textView);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dismissing here keeps the popup from outliving the fragment, and clearing the field lets
        // a later click create a fresh one.
        if (this.examplesPopup != null) {
            this.examplesPopup.dismiss();
            this.examplesPopup = null;
        }
    }
}
