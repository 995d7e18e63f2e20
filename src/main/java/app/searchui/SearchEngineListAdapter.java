/*
 * ListView adapter that shows the engine ids in SearchEngineManager.engineOrder as radio rows and
 * keeps one row checked. An item click toggles the row's radio; EngineRadioListener then updates
 * selectedPosition and unchecks the previous radio. Whether selectionListener is told on the check
 * or on the click depends on updateSelection. A long click opens HideSearchEnginesDialogFragment,
 * whose result comes back through onEngineSelected into refreshSelection and selectItem.
 * selectionListener must be set before any selection, because it is called without a null check.
 */
package app.searchui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;
import search.SearchEngineManager;

public final class SearchEngineListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HideSearchEnginesDialogFragment.OnEngineSelectedListener {

    public final LayoutInflater inflater;
    public final AbsListView listView;
    public final Context context;
    /**
     * Not set in this class. When it is present, a repeat tap on the checked row posts a
     * DismissRunnable on its HANDLER after 200 ms.
     */
    public QuickSearchMiniActivity miniActivity;
    public int selectedPosition;
    /**
     * Stays -1 until the first check, so that first check is never treated as a repeat.
     */
    public int lastPosition;
    public final EngineRadioListener checkListener;
    public SearchCallback selectionListener;
    /**
     * When true, onItemClick reports selections; when false, EngineRadioListener does. Either way
     * a new selection is reported once.
     */
    public final boolean updateSelection;
    public final int itemLayout;
    /**
     * A value of 0 keeps the layout's text size; any other value is applied in getView in
     * setTextSize(float) units, which are sp.
     */
    public float textSize;

    /**
     * Cached row views plus the row's current position, which getView rewrites so a recycled row
     * reports its new position.
     */
    public static final class ListItemHolder {

        public TextView nameText;
        public RadioButton radioButton;
        public ImageView icon;
        public int position;
    }

    public SearchEngineListAdapter(Context context, int startingPos, final boolean needsSelectionUpdate, ListView listView, int xmlLayout) {
        selectedPosition = 0;
        lastPosition = -1;
        checkListener = new EngineRadioListener();
        inflater = LayoutInflater.from(context);
        selectedPosition = startingPos;
        updateSelection = needsSelectionUpdate;
        itemLayout = xmlLayout;
        this.context = context;
        this.listView = listView;
        Fragment dialog = ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("dialogSH");
        if (dialog != null) {
            ((HideSearchEnginesDialogFragment) dialog).setEngineSelectedListener(this);
        }
    }

    @Override
    public final void onEngineSelected(int clickedId) {
        refreshSelection(clickedId);
    }

    public final class EngineRadioListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Radio checked last. It is unchecked when another row is checked, and selectItem clears
         * it when the selection is set without a click.
         */
        public RadioButton lastRadio = null;

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final View view = (View) buttonView.getParent();
            final ListItemHolder holder = (ListItemHolder) view.getTag();
            final int position = holder.position;
            // Repeat tap on the selected row: the toggle's uncheck is undone, and with a mini
            // activity a DismissRunnable is posted 200 ms later.
            if (lastPosition == position && lastPosition == selectedPosition) {
                if (!isChecked) {
                    buttonView.setChecked(true);
                    final QuickSearchMiniActivity mini = miniActivity;
                    if (mini != null) mini.HANDLER.postDelayed(new DismissRunnable(mini), 200);
                }
                return;
            }
            if (isChecked) {
                selectedPosition = position;
                if (!updateSelection) selectionListener.onResult(selectedPosition, false);
                // Example: row 1 is checked and the user taps row 4. selectedPosition becomes 4,
                // and row 1's radio is unchecked; that uncheck returns here with false and is
                // ignored because selectedPosition has already moved.
                if (lastRadio != null && lastPosition != selectedPosition) {
                    lastRadio.setChecked(false);
                    notifyDataSetChanged();
                }
                lastRadio = (RadioButton) buttonView;
                lastPosition = selectedPosition;
            }
        }
    }

    /**
     * Selects a row either by clicking its visible child or, when the child at that index is not
     * the row, by reporting the position and setting the checked state directly.
     */
    public final void selectItem(final int position, final boolean firstItem) {
        // For row 0 with firstItem set, the list jumps to the top, and the click follows 160 ms
        // later only if the first child then holds row 0.
        if (firstItem && position == 0) {
            listView.setSelection(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View view = listView.getChildAt(position);
                    if (view != null && position == ((ListItemHolder) view.getTag()).position) {
                        onItemClick(null, view, position, 0);
                    }
                }
            }, 160);
            return;
        }
        boolean needsRefresh = true;
        final View view = listView.getChildAt(position);
        // getChildAt takes a child index, so the holder's stored position must match before the
        // child counts as the row; this holds when the first visible row is row 0.
        if (view != null && position == ((ListItemHolder) view.getTag()).position) {
            onItemClick(null, view, position, 0);
            needsRefresh = false;
        }
        if (needsRefresh) {
            selectionListener.onResult(position, false);
            selectedPosition = position;
            listView.setItemChecked(position, true);
            // lastRadio is dropped because the radio it pointed to may now be bound to another
            // row.
            checkListener.lastRadio = null;
        }
    }

    /**
     * Rebinds rows, then maps an engine id back to a position. With order [3,8], id 8 selects row
     * 1, while an id that is not listed selects row 0 and tells the listener with true.
     */
    public final void refreshSelection(final int clickedId) {
        notifyDataSetChanged();
        final int clickedPosition = SearchEngineManager.engineOrder.indexOf(clickedId);
        if (SearchEngineManager.engineOrder.contains(clickedId)) {
            selectedPosition = clickedPosition;
            selectItem(selectedPosition, true);
            if (clickedId == -1) selectionListener.onResult(selectedPosition, true);
        } else {
            selectedPosition = 0;
            selectItem(0, true);
            selectionListener.onResult(selectedPosition, true);
        }
    }

    @Override
    public final int getCount() {
        return SearchEngineManager.engineOrder.size();
    }

    @Override
    public final Object getItem(final int position) {
        // Items and ids are plain positions; unlike the RecyclerView adapter, no engine ids are
        // exposed here.
        return position;
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        if (convertView == null) {
            // Inflating with a null root drops the root layout params from the item layout, so the
            // ListView applies its defaults.
            convertView = inflater.inflate(itemLayout, null);
            holder = new ListItemHolder();
            holder.icon = convertView.findViewById(R.id.search_icon);
            holder.nameText = convertView.findViewById(R.id.search_name);
            holder.radioButton = convertView.findViewById(R.id.button_search_engine);
            convertView.setTag(holder);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }
        int engineId = SearchEngineManager.engineOrder.get(position);
        final int drawable = SearchEngineManager.engines.get(engineId).faviconRes;
        // The listener is attached and holder.position updated before setChecked, so a recycled
        // row whose radio flips runs EngineRadioListener with this row's position.
        holder.radioButton.setOnCheckedChangeListener(checkListener);
        holder.icon.setImageResource(drawable);
        holder.nameText.setText(SearchEngineManager.getName(engineId));
        if (textSize != 0) holder.nameText.setTextSize(textSize);
        holder.position = position;
        holder.radioButton.setChecked(position == selectedPosition);
        return convertView;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final ListItemHolder holder = (ListItemHolder) view.getTag();
        holder.radioButton.toggle();
        if (updateSelection) {
            selectedPosition = position;
            selectionListener.onResult(position, false);
        }
    }

    @Override
    public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
        if (parent != null && view != null) {
            QSApplication.logMessage("Search engine list item long-clicked. Displaying show/hide dialog");
        } else {
            QSApplication.logMessage("Something was long-clicked. Displaying show/hide dialog");
        }
        final FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        final HideSearchEnginesDialogFragment dialog = new HideSearchEnginesDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("currentSelectedPosition", selectedPosition);
        dialog.setArguments(arguments);
        dialog.setEngineSelectedListener(this);
        if (context instanceof QuickSearchMiniActivity) {
            if (((QuickSearchMiniActivity) context).isActive) dialog.show(fm, "dialogSH");
        } else {
            dialog.show(fm, "dialogSH");
        }
        return true;
    }
}
