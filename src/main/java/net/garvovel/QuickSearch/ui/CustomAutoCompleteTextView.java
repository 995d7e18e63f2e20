/*
 * Autocomplete field whose built-in filtering is turned off and whose dropdown height is set from
 * the attached QuickSearchFragment. The fragment, once set, supplies the suggestion count and the
 * ad banner height used to size the dropdown so it stops above the banner. The input connection is
 * also adjusted so the view's own IME action applies and the Enter key keeps its action.
 */
package net.garvovel.QuickSearch.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.searchui.QuickSearchFragment;

import net.garvovel.QuickSearch.app.QSApplication;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Stays null until setQuickSearchFragment is called; while null, showDropDown skips sizing and
     * uses the current dropdown height.
     */
    public QuickSearchFragment quickSearchFragment;

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setQuickSearchFragment(QuickSearchFragment quickSearchFragment) {
        this.quickSearchFragment = quickSearchFragment;
    }

    @Override
    public final void performFiltering(CharSequence text, int keyCode) {
        // Built-in filtering is disabled.
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Isolates only the action bits of the options the editor filled in.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        int viewImeOptions = getImeOptions();
        if ((imeActions & viewImeOptions) != viewImeOptions) { // the view's IME options are not all among the action bits
            // clear the current action bits and apply this view's IME options
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= viewImeOptions;
        }
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // Removing this flag lets the keyboard show the action on its Enter key instead of a
            // plain newline.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }

    @Override
    public final void showDropDown() {
        if (quickSearchFragment != null) {
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            int[] xy = new int[2];
            getLocationOnScreen(xy);
            int height = getHeight() + xy[1];
            // Space between the bottom edge of the field on screen and the bottom of the visible
            // window frame.
            int spaceBelow = rect.bottom - height;
            int suggestionItemHeight = QSApplication.dpToPx(49.0F);
            int adHeight = quickSearchFragment.adBanner.getHeight();

            // A zero height means the banner takes no room, so the dropdown just wraps its
            // content.
            if (adHeight != 0) {
                int maxHeight = spaceBelow - adHeight - QSApplication.dpToPx(2.0F);
                int numSuggestions = quickSearchFragment.suggestions.size();

                // The height is capped only when the rows would overflow and at least two rows
                // still fit: with 1400 px below, a 150 px banner, 147 px rows and 6 px for 2 dp,
                // maxHeight is 1244, so ten rows (1470) get capped but five (735) wrap.
                if (numSuggestions * suggestionItemHeight > maxHeight && maxHeight > suggestionItemHeight * 2) {
                    setDropDownHeight(maxHeight);
                } else {
                    setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            } else {
                setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        super.showDropDown();
    }
}
