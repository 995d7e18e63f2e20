/*
 * Lets the user pick the search engine shown on one home-screen widget. The activity reads the
 * launching widget's id from its intent and, on a fresh start only, shows
 * SearchEngineDialogFragment with that id as an argument. A pick, from a list tap or the dialog
 * button, goes through SearchEngineSelectionListener: it redraws the widget, records the engine in
 * WidgetStateManager.widgetEngineIds and dismisses the dialog 250 ms later. Dismissal after a
 * pick, or any cancel, calls scheduleFinish, which closes the activity after the fade-out; onPause
 * schedules the map's save to disk.
 */
package net.garvovel.QuickSearch.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import app.searchui.SearchEngineListAdapter;
import app.searchui.SearchCallback;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.BaseAppCompatActivity;
import net.garvovel.QuickSearch.app.QSApplication;

import search.SearchEngineManager;

public class WidgetDialogActivity extends BaseAppCompatActivity {

    /**
     * Set by scheduleFinish, so a cancel followed by a dismiss posts the finish only once.
     */
    public boolean finishScheduled;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QSApplication.logMessage("WidgetDialogActivity.onCreate(). savedInstanceState = " + (savedInstanceState == null ? "null" : "active"));
        // The value is -1 when the intent carries no widget id; it is passed on to the fragment
        // unchanged.
        int appWidgetIdWhichLaunchedMe = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // On recreation the fragment manager restores the existing dialog fragment, so showing
        // another here would stack a second dialog.
        if (savedInstanceState == null) {
            // Create a new dialog
            final SearchEngineDialogFragment seDialogFragment = new SearchEngineDialogFragment();
            final Bundle args = new Bundle();
            args.putInt("appWidgetIdWhichLaunchedMe", appWidgetIdWhichLaunchedMe);
            seDialogFragment.setArguments(args);
            seDialogFragment.show(getSupportFragmentManager(), "dialogSE");
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        QSApplication.logMessage("WidgetDialogActivity.onPause()");

        // Store the widget state
        WidgetStateManager.scheduleSave(this);
    }

    /**
     * Selection flows from the adapter or the button to selectionListener, which sets
     * selectionChanged so onDismiss knows to finish the activity.
     */
    public static class SearchEngineDialogFragment extends DialogFragment {
        public int appWidgetId;
        public SearchEngineListAdapter adapter;
        public AlertDialog dialog;
        public boolean selectionChanged;
        public final SearchEngineSelectionListener selectionListener = new SearchEngineSelectionListener();

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are restored along with the fragment, so the widget id survives
            // recreation.
            appWidgetId = getArguments().getInt("appWidgetIdWhichLaunchedMe");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_a_search_engine);
            builder.setIcon(R.mipmap.garvovel_quick_search_icon);

            ListView searchEngineList = new ListView(getActivity());

            int selectionPosition = 0;
            if (savedInstanceState == null) {
                // The list position of the engine saved for this widget is used. With no entry,
                // engine id 0 is looked for. An unknown id falls back to engine 0's position: with
                // engineOrder [3, 0, 5] and a saved 7, this gives 1.
                selectionPosition = WidgetStateManager.findEngineIndex(appWidgetId);
            }
            else if (savedInstanceState.containsKey("lastSavedListPosition")) {
                // Orientation changed
                selectionPosition = savedInstanceState.getInt("lastSavedListPosition");
            }

            adapter = new SearchEngineListAdapter(getActivity(), selectionPosition, true, searchEngineList, R.layout.list_item_search_engine);
            adapter.textSize = 18.0F;
            // The list and the positive button share one listener, so both paths redraw the widget
            // and dismiss the same way.
            adapter.selectionListener = selectionListener;
            // Reset on each dialog creation; only the listener sets it to true.
            selectionChanged = false;
            searchEngineList.setDivider(null);
            searchEngineList.setDividerHeight(0);
            searchEngineList.setAdapter(adapter);
            searchEngineList.setOnItemClickListener(adapter);
            builder.setView(searchEngineList);
            // Scroll the right amount relative to the top of the dialog
            searchEngineList.setSelectionFromTop(selectionPosition, QSApplication.dpToPx(48) * 3);

            // Button that keeps the currently selected engine and closes the dialog
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Re-applies the highlighted engine, so the widget is redrawn and, since
                    // selectionChanged becomes true, onDismiss finishes the activity.
                    selectionListener.onResult(adapter.selectedPosition, false);
                }
            });

            dialog = builder.create();
            // An outside touch cancels, which reaches onCancel and finishes the activity even
            // without a pick.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_GarvovelDialogAnimation;
            return dialog;
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Without a pick, a dismissal alone leaves the activity open; cancels finish it
            // through onCancel.
            if (selectionChanged) {
                scheduleFinish((WidgetDialogActivity) getActivity());
            }
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            scheduleFinish((WidgetDialogActivity) getActivity());
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            // onCreateDialog prefers this saved position over the stored engine when the fragment
            // is recreated.
            super.onSaveInstanceState(outState);
            // Keep the selected position across configuration changes
            outState.putInt("lastSavedListPosition", adapter.selectedPosition);
        }

        @Override
        public final void onStart() {
            super.onStart();

            final Resources resources = getResources();
            final int screenWidthPx = resources.getDisplayMetrics().widthPixels;
            final int screenHeightPx = resources.getDisplayMetrics().heightPixels;
            // Only heightRatio starts with a value; widthRatio is assigned and read only in the
            // large-screen branch.
            float widthRatio, heightRatio = 0.75f;

            // Phone in landscape with at least hdpi density
            boolean isLandscapeHdpiPhone = QSApplication.isPhone &&
                    screenWidthPx > screenHeightPx &&
                    resources.getDisplayMetrics().density >= 1.5f;

            // Large screen with at least mdpi density
            boolean isLargeScreen = resources.getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE) &&
                    resources.getDisplayMetrics().density >= 1.0f;

            // Narrow screens and phones not in hdpi landscape get 90% of the width. The height is
            // capped only when the list plus two 55 dp title rows exceeds the ratio. Example: with
            // dpToPx(48) = 144, dpToPx(55) = 165, 10 engines and a 1920 px height, 1440 + 330 =
            // 1770 > 1440, so the height becomes 1440. A device matching neither branch, such as a
            // non-large landscape hdpi phone at least 550 px wide, keeps the window's default
            // size.
            if (screenWidthPx < 550 || (QSApplication.isPhone && !isLandscapeHdpiPhone)) {
                // Use more height if the device height is 240 or 320 px
                heightRatio = screenHeightPx == 320 || screenHeightPx == 240 ? 0.9f : heightRatio;
                WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
                windowLayoutParams.width = (int) (screenWidthPx * 0.9);
                int listRawHeightPx = QSApplication.dpToPx(48) * SearchEngineManager.engineOrder.size() + (QSApplication.dpToPx(55) * 2); // add title height
                // When the list fits, the window height is left unchanged.
                if (listRawHeightPx > screenHeightPx * heightRatio) {
                    windowLayoutParams.height = (int) (screenHeightPx * heightRatio);
                }
                dialog.getWindow().setAttributes(windowLayoutParams);
            } else if (isLargeScreen) {
                // On large screens, landscape uses half the width and an uncapped-ratio height of
                // 1.0, while portrait uses three quarters of both.
                widthRatio = 0.75f;
                heightRatio = 1.0f;
                // In landscape make the width smaller, in portrait limit the height
                if (screenWidthPx > screenHeightPx) {
                    widthRatio = 0.5f;
                } else {
                    heightRatio = 0.75f;
                }
                // Update the width and height of the dialog
                WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
                windowLayoutParams.width = (int) (screenWidthPx * widthRatio);
                int listRawHeightPx = QSApplication.dpToPx(48) * SearchEngineManager.engineOrder.size() + (QSApplication.dpToPx(55) * 2); // Add title height
                if (listRawHeightPx > screenHeightPx * heightRatio) {
                    windowLayoutParams.height = (int) (screenHeightPx * heightRatio);
                }
                dialog.getWindow().setAttributes(windowLayoutParams);
            }
        }

        /**
         * Runs for a tapped engine or the positive button; exitedEarly is not read.
         */
        public final class SearchEngineSelectionListener implements SearchCallback {

            @Override
            public final void onResult(int selectionPosition, boolean exitedEarly) {
                // Set before the delayed dismiss, so onDismiss sees the pick and finishes the
                // activity.
                selectionChanged = true;

                final Context context = getActivity();
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                // List positions are indexes into engineOrder, as findEngineIndex also assumes;
                // the id at that index is the engine stored.
                final int newEngineId = SearchEngineManager.engineOrder.get(selectionPosition).intValue();
                SearchWidgetUpdater.drawEngine(context, widget, newEngineId);
                // Apply the style, and update the app widget appWidgetId
                SearchWidgetUpdater.applyWidgetStyle(context, widget, appWidgetId);
                // A fresh RemoteViews carrying the engine and style replaces the widget's whole
                // view.
                appWidgetManager.updateAppWidget(appWidgetId, widget);

                // Save this widget/search engine combination
                HashMap<Integer, Integer> widgetEngineIds = WidgetStateManager.widgetEngineIds;
                // With a null map the widget is still redrawn but the choice is not recorded; the
                // activity's onPause schedules writing the map.
                if (widgetEngineIds != null) {
                    widgetEngineIds.put(appWidgetId, newEngineId);
                }

                // Ensure the dialog stays for a minimum amount of time
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 250 ms after the pick; the dismissal triggers onDismiss, which
                        // schedules the finish.
                        dialog.dismiss();
                    }
                }, 250);
            }
        }
    }

    /**
     * Posts FinishActivityRunnable once per activity, delayed by the dialog fade-out time from
     * resources, so the fade completes before the activity closes.
     */
    public static void scheduleFinish(WidgetDialogActivity activity) {
        if (!activity.finishScheduled) {
            activity.finishScheduled = true;
            // Close the activity a little later, to allow dialog fade out to finish
            Handler handler = new Handler();
            handler.postDelayed(new FinishActivityRunnable(activity), activity.getResources().getInteger(R.integer.dialog_fade_out_animation_time));
        }
    }


}
