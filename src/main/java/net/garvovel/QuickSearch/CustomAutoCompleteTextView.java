/*
 * Auto-complete text field that makes the keyboard show the editor action set through
 * getImeOptions, keeps the enter key bound to that action, and does no filtering as text is typed.
 */
package net.garvovel.QuickSearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // If the superclass's action bits lack any configured option, XOR clears exactly those
        // action bits and OR then adds the configured value. For example, go (2) with search (3)
        // configured gives 2&3=2, not 3, so 2 is cleared and 3 set.
        int imeActions = outAttrs.imeOptions&EditorInfo.IME_MASK_ACTION;
        int newActions = getImeOptions();
        if ((imeActions&newActions)!=newActions){
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= newActions;
        }
        // Clearing this flag lets the enter key perform the action rather than be treated as plain
        // enter.
        if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION)!=0)
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        //disable filtering
    }
}
