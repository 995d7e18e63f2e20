package alronex;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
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
        // Builds one item per engine in engineOrder, keeping that display order.
        ArrayList arrayList = new ArrayList();
        int size = SearchEngineManager.engineOrder.size();
        for (int i = 0; i < size; i++) {
            int intValue = SearchEngineManager.engineOrder.get(i).intValue();
            int iconRes = SearchEngineManager.engines.get(intValue).faviconRes;
            arrayList.add(new SearchEngineItem(intValue, SearchEngineManager.getName(intValue), iconRes));
        }
        this.fragment.examplesPopup = new ListPopupWindow(this.fragment.getActivity());
        SearchEngineAdapter searchEngineAdapter = new SearchEngineAdapter(this.fragment, arrayList);
        this.fragment.examplesPopup.setAnchorView(view);
        this.fragment.examplesPopup.setAdapter(searchEngineAdapter);
        // API 22 and below get an explicit drop-down animation style.
        if (Build.VERSION.SDK_INT <= 22) {
            this.fragment.examplesPopup.setAnimationStyle(R.style.Animation_MenuListDropDown);
        }
        // Vertical offset is -6 dp from API 21 and -12 dp before.
        this.fragment.examplesPopup.setVerticalOffset(QSApplication.dpToPx(Build.VERSION.SDK_INT >= 21 ? -6 : -12));
        this.fragment.examplesPopup.setWidth(QSApplication.dpToPx(220.0f));
        if (Build.VERSION.SDK_INT >= 24) {
            // Height is capped at 8 rows of 48 dp, e.g. 12 engines give 8 * 48 dp = 384 dp; larger
            // lists scroll.
            int min = Math.min(size, 8);
            ListPopupWindow popup = this.fragment.examplesPopup;
            int dpToPx = min * QSApplication.dpToPx(48.0f);
            // Accepts only non-negative heights or the WRAP_CONTENT (-2) and MATCH_PARENT (-1)
            // constants.
            if (dpToPx >= 0 || -2 == dpToPx || -1 == dpToPx) {
                popup.setHeight(dpToPx);
            } else {
                throw new IllegalArgumentException("Invalid height. Must be a positive value, MATCH_PARENT, or WRAP_CONTENT.");
            }
        }
        ListPopupWindow popup = this.fragment.examplesPopup;
        // Centers the 220 dp popup on the button, e.g. a 300 px button with 220 px popup gives 40
        // px.
        int abs = Math.abs(view.getWidth() - this.fragment.examplesPopup.getWidth()) / 2;
        popup.setHorizontalOffset(abs);
        this.fragment.examplesPopup.setDropDownGravity(3);
        this.fragment.examplesPopup.setModal(true);
        // Mode 2 is INPUT_METHOD_NOT_NEEDED, so the popup can overlay the keyboard.
        this.fragment.examplesPopup.setInputMethodMode(2);
        this.fragment.examplesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // The item id is the engine id from SearchEngineAdapter.getItemId, not the list
                // position.
                int engineId = (int) j;
                String searchUrl = SearchEngineManager.engines.get(engineId).searchUrl;
                ShowExamplesClickListener.this.fragment.urlField.setText(searchUrl);
                // Puts the cursor at the end of the inserted URL.
                ShowExamplesClickListener.this.fragment.urlField.setSelection(ShowExamplesClickListener.this.fragment.urlField.getText().length());
                Analytics.logEvent("Custom_Search_Engine", "Example_Results_URL_Set_As: " + SearchEngineManager.engines.get(engineId).sourceName);
                ShowExamplesClickListener.this.fragment.examplesPopup.dismiss();
            }
        });
        this.fragment.examplesPopup.show();
    }
}
