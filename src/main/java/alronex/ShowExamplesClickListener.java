/*
 * Opens a popup of example search engines under the clicked button. Items are built in
 * SearchEngineManager.engineOrder order from each engine's name and favicon. The popup is stored
 * on the fragment so its onDetach can dismiss it. Picking an item copies that engine's search URL
 * into the fragment's URL field, moves the cursor to the end, logs the choice and closes the
 * popup.
 */
package alronex;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;

import analytics.Analytics;
import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import search.SearchEngineManager;

public final class ShowExamplesClickListener implements View.OnClickListener {
    public final EngineExamplesDialogFragment fragment;

    public ShowExamplesClickListener(EngineExamplesDialogFragment engineExamplesDialogFragment) {
        this.fragment = engineExamplesDialogFragment;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public final void onClick(View view) {
        ArrayList<SearchEngineItem> items = new ArrayList<>();
        // size is reused below to cap the popup height.
        int size = SearchEngineManager.engineOrder.size();
        for (int i = 0; i < size; i++) {
            int engineId = SearchEngineManager.engineOrder.get(i);
            int iconRes = SearchEngineManager.engines.get(engineId).faviconRes;
            items.add(new SearchEngineItem(engineId, SearchEngineManager.getName(engineId), iconRes));
        }
        // Each click creates a new popup and replaces the fragment's earlier reference.
        this.fragment.examplesPopup = new ListPopupWindow(this.fragment.getActivity());
        SearchEngineAdapter searchEngineAdapter = new SearchEngineAdapter(this.fragment, items);
        this.fragment.examplesPopup.setAnchorView(view);
        this.fragment.examplesPopup.setAdapter(searchEngineAdapter);
        // API 22 and lower get an explicit drop-down animation style.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.fragment.examplesPopup.setAnimationStyle(R.style.Animation_MenuListDropDown);
        }
        // The popup is pulled up by 6 dp on API 21 and above, and by 12 dp below that.
        this.fragment.examplesPopup.setVerticalOffset(QSApplication.dpToPx(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? -6 : -12));
        this.fragment.examplesPopup.setWidth(QSApplication.dpToPx(220.0f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The height fits at most eight 48 dp rows: 12 engines give 8 × 48 = 384 dp, and 3
            // engines give 144 dp. It is set only on API 24 and up.
            int height = Math.min(size, 8) * QSApplication.dpToPx(48.0f);
            // Accepts non-negative heights or the two layout constants, the same values setHeight
            // allows.
            if (height >= 0 || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) {
                this.fragment.examplesPopup.setHeight(height);
            } else {
                throw new IllegalArgumentException("Invalid height. Must be a positive value, MATCH_PARENT, or WRAP_CONTENT.");
            }
        }
        // Half the width difference between button and popup: a 300 px button and a 220 px popup
        // give (300 − 220) / 2 = 40 px. abs keeps the offset non-negative when the popup is the
        // wider one.
        int horizontalOffset = Math.abs(view.getWidth() - this.fragment.examplesPopup.getWidth()) / 2;
        this.fragment.examplesPopup.setHorizontalOffset(horizontalOffset);
        this.fragment.examplesPopup.setDropDownGravity(Gravity.LEFT);
        // Modal makes the popup take focus while it is shown.
        this.fragment.examplesPopup.setModal(true);
        // INPUT_METHOD_NOT_NEEDED lets the popup overlay the keyboard.
        this.fragment.examplesPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.fragment.examplesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The id comes from SearchEngineAdapter.getItemId, so it is the engine id and not
                // the row position.
                int engineId = (int) id;
                String searchUrl = SearchEngineManager.engines.get(engineId).searchUrl;
                ShowExamplesClickListener.this.fragment.urlField.setText(searchUrl);
                // Places the cursor after the inserted URL so typing continues at the end.
                ShowExamplesClickListener.this.fragment.urlField.setSelection(ShowExamplesClickListener.this.fragment.urlField.getText().length());
                Analytics.logEvent("Custom_Search_Engine", "Example_Results_URL_Set_As: " + SearchEngineManager.engines.get(engineId).sourceName);
                ShowExamplesClickListener.this.fragment.examplesPopup.dismiss();
            }
        });
        this.fragment.examplesPopup.show();
    }
}
