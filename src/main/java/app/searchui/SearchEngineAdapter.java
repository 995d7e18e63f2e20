/*
 * RecyclerView adapter that lists the engine ids in SearchEngineManager.engineOrder as
 * radio-button rows, keeps one row selected, and lets rows be dragged when reorderMode is on. A
 * row click toggles its radio, and EngineCheckedListener turns the resulting check into
 * selectedPosition updates and SearchCallback results; selectPosition and onEngineSelected drive
 * the same path from code. A long click opens CustomizeListDialog, which can open
 * HideSearchEnginesDialogFragment or toggle reorder mode, and the hide dialog reports back through
 * onEngineSelected. EngineDragCallback rewrites the static engineOrder and allEngineIds lists on
 * every move. selectionListener must be set before any selection happens, because several paths
 * call it without a null check.
 */
package app.searchui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import analytics.Analytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;
import search.SearchEngineManager;

public final class SearchEngineAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, HideSearchEnginesDialogFragment.OnEngineSelectedListener {

    public final RecyclerView recyclerView;
    /**
     * Adapter position of the checked row. It starts at the constructor's startingPos and is
     * recomputed from selectedEngineId after each drag move.
     */
    public int selectedPosition;
    /**
     * Engine id of the selected row. It is captured before a move so that selectedPosition can be
     * found again afterwards.
     */
    public int selectedEngineId;

    public final LayoutInflater inflater;
    public final EngineCheckedListener checkListener;
    public SearchCallback selectionListener;
    public final Context context;
    public final ItemTouchHelper touchHelper;
    public final EngineDragCallback dragCallback;

    /**
     * Set to true by engine selection and by moves; nothing in this class resets it.
     */
    public boolean needsSave;

    /**
     * Set to true after any drag move and never reset in this class.
     */
    public boolean orderChanged;
    /**
     * Position last seen checked by EngineCheckedListener. It is -1 until the first check, so that
     * first check can never match the repeat-click case.
     */
    public int lastPosition;
    /**
     * When true, rows show their drag handle and getMovementFlags allows dragging.
     */
    public boolean reorderMode;

    public SearchEngineAdapter(FragmentActivity context, RecyclerView rv, int startingPos) {
        selectedPosition = 0;
        lastPosition = -1;
        checkListener = new EngineCheckedListener();
        this.context = context;
        recyclerView = rv;
        inflater = LayoutInflater.from(this.context);
        selectedPosition = startingPos;
        // The drag callback is kept in a field so the adapter can reach its state; attaching the
        // helper turns on drag handling for rv.
        touchHelper = new ItemTouchHelper(dragCallback = new EngineDragCallback());
        touchHelper.attachToRecyclerView(rv);
        // Stable ids are turned on here, so each row keeps the engine id that getItemId() returns.
        setHasStableIds(true);
        // A hide dialog already in the fragment manager under the tag dialogSH is pointed at this
        // adapter, so its result reaches the current instance.
        Fragment hideDialog = context.getSupportFragmentManager().findFragmentByTag("dialogSH");
        if (hideDialog != null) {
            ((HideSearchEnginesDialogFragment) hideDialog).setEngineSelectedListener(this);
        }
        // An existing customize dialog gets this adapter as parent, because its parent field is
        // cleared on detach.
        Fragment customizeDialog = context.getSupportFragmentManager().findFragmentByTag("dialogCL");
        if (customizeDialog != null) {
            ((CustomizeListDialog) customizeDialog).parent = this;
        }
    }

    @Override
    public final void onEngineSelected(int clickedId) {
        // Called by the hide dialog with an engine id, which is mapped back to a position. For
        // example, with order [5,2,9], id 9 selects row 2, while an id that is no longer listed,
        // such as 7, selects row 0 and tells the listener with true.
        int clickedPosition = SearchEngineManager.engineOrder.indexOf(clickedId);
        if (SearchEngineManager.engineOrder.contains(clickedId)) {
            selectedPosition = clickedPosition;
            lastPosition = clickedPosition;
            selectPosition(clickedPosition);
            // Only the id -1 reports its position here with true; other ids still in the list are
            // reported through selectPosition with false.
            if (clickedId == -1) selectionListener.onResult(selectedPosition, true);
        } else {
            selectedPosition = 0;
            lastPosition = 0;
            selectPosition(0);
            selectionListener.onResult(selectedPosition, true);
        }
        needsSave = true;
        // Rebinds every row so the radios match the new selectedPosition and any change in which
        // engines are listed.
        notifyDataSetChanged();
    }

    /**
     * Caches the four views of one row. At bind time the holder is set as the tag of the name's
     * parent view, where the click and check listeners read it.
     */
    public static final class EngineViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView nameText;
        public final RadioButton radioButton;
        public final ImageView dragHandle;

        public EngineViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.search_icon);
            this.nameText = itemView.findViewById(R.id.search_name);
            this.radioButton = itemView.findViewById(R.id.button_search_engine);
            this.dragHandle = itemView.findViewById(R.id.drag_handle);
        }
    }

    @Override
    public final int getItemCount() {
        return SearchEngineManager.engineOrder.size();
    }

    @Override
    public final long getItemId(int position) {
        // The row id is the engine id, which stable ids require to be unique within engineOrder.
        return SearchEngineManager.engineOrder.get(position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EngineViewHolder viewHolder = (EngineViewHolder) holder;
        TextView nameText = viewHolder.nameText;
        // The check listener reads the holder from the radio button's parent, so binding relies on
        // the radio and the name sharing this tagged parent.
        final ViewGroup parentOfNameText = (ViewGroup) nameText.getParent();
        parentOfNameText.setTag(viewHolder);
        int engineId = SearchEngineManager.engineOrder.get(position);
        int iconResId = SearchEngineManager.engines.get(engineId).faviconRes;
        viewHolder.icon.setImageResource(iconResId);
        nameText.setText(SearchEngineManager.getName(engineId));
        // The listener is attached before setChecked, so the check made while binding also goes
        // through EngineCheckedListener, where the selection state is kept.
        viewHolder.radioButton.setOnCheckedChangeListener(checkListener);

        final boolean isSelected = position == selectedPosition;
        viewHolder.radioButton.setChecked(isSelected);

        // In reorder mode the row also gets a SwipeTouchListener built from this adapter and the
        // row's holder.
        if (reorderMode) {
            viewHolder.dragHandle.setVisibility(View.VISIBLE);
            parentOfNameText.setOnTouchListener(new SwipeTouchListener(this, viewHolder));
        } else {
            viewHolder.dragHandle.setVisibility(View.GONE);
        }
        parentOfNameText.setOnClickListener(this);
        parentOfNameText.setOnLongClickListener(this);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.list_item_search_engine, parent, false);
        return new EngineViewHolder(itemView);
    }

    /**
     * Keeps the radios exclusive by hand. When a row becomes checked it records the new selection,
     * reports it to selectionListener and unchecks the previously checked holder.
     */
    public final class EngineCheckedListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * When true, a change of selection also posts a full rebind. setReorderMode and
         * selectPosition set it to false, and it returns to true after each handled check.
         */
        public boolean animate;
        /**
         * Holder whose radio was checked last; it is unchecked when another row takes over.
         */
        public EngineViewHolder checkedHolder;
        @Override
        public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
            View buttonViewParent = (View) v.getParent();
            EngineViewHolder holder = (EngineViewHolder) buttonViewParent.getTag();
            final int position = holder.getAdapterPosition();
            // A holder without an adapter position (RecyclerView's -1) is skipped, but animate is
            // still turned back on.
            if (position == -1) {
                animate = true;
                return;
            }
            // The already selected row is being checked again. An uncheck, such as the toggle from
            // a second click, is reverted so the row stays checked.
            if (lastPosition == position && lastPosition == selectedPosition) {
                if (!isChecked) {
                    v.setChecked(true);
                }
                checkedHolder = holder;
                animate = true;
                return;
            }
            // Unchecks of other rows, including the one made below for the previous holder, fall
            // through without any change.
            if (isChecked) {
                selectedPosition = position;
                int engineId = SearchEngineManager.engineOrder.get(selectedPosition);
                selectedEngineId = engineId;
                selectionListener.onResult(selectedPosition, false);
                // Example: lastPosition is 0 and the user checks row 3. selectedPosition becomes
                // 3, row 0's holder is unchecked if it is still laid out, and a rebind is posted
                // when animate is true.
                if (checkedHolder != null && lastPosition != selectedPosition) {
                    if (checkedHolder.getAdapterPosition() != -1) {
                        checkedHolder.radioButton.setChecked(false);
                    }
                    if (animate) {
                        // The rebind is posted because this callback can run during a bind, and
                        // RecyclerView rejects notifyDataSetChanged while it is computing a
                        // layout.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                animate = true;
                checkedHolder = holder;
                lastPosition = selectedPosition;
            }
        }
    }

    /**
     * ItemTouchHelper callback that allows dragging only in reorder mode, tints and lifts the
     * dragged row, and applies each move to the shared engine lists.
     */
    public final class EngineDragCallback extends ItemTouchHelper.Callback {

        /**
         * True from the start of a drag until clearView; onChildDraw raises the elevation only
         * while it is set.
         */
        public boolean isDragging;

        @Override
        public final void clearView(RecyclerView rv, final RecyclerView.ViewHolder viewHolder) {
            super.clearView(rv, viewHolder);
            isDragging = false;
            final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
            ObjectAnimator animator = ObjectAnimator.ofObject(viewHolder.itemView, "backgroundColor", argbEvaluator, Integer.MIN_VALUE, 0);
            animator.setDuration(400);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Animating backgroundColor replaced the row's background drawable, so the
                    // theme's selectableItemBackground is applied again once the fade ends. The
                    // TypedArray is recycled after its single read.
                    final TypedArray styledAttributes =
                            context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                    viewHolder.itemView.setBackground(styledAttributes.getDrawable(0));
                    styledAttributes.recycle();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            ViewCompat.setElevation(viewHolder.itemView, 0);
        }

        @Override
        public final int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            int dragFlags;
            if (rv.getLayoutManager() instanceof GridLayoutManager) {
                // up, down, left and right
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                // up and down
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }

            // Outside reorder mode both flag sets are zero, so no drag can start even though the
            // helper stays attached.
            if (!reorderMode) {
                dragFlags = 0;
            }
            // same flags for the drag and idle states, no swiping
            return dragFlags << 16 | dragFlags;
        }

        @Override
        public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // While a drag is in progress, the row is raised to 8dp, converted to pixels, so it
            // draws above its neighbours.
            if (isDragging) {
                float maxElevation = QSApplication.dpToPx(8.0F);
                ViewCompat.setElevation(viewHolder.itemView, maxElevation);
            }
        }

        @Override
        public final boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The selected engine id is read before the move, because the move shifts positions.
            selectedEngineId = SearchEngineManager.engineOrder.get(selectedPosition);

            // Example: order [4,7,9], moved from 0 to 2, removes 4 and inserts it at index 2,
            // giving [7,9,4].
            SearchEngineManager.engineOrder.add(toPosition, SearchEngineManager.engineOrder.remove(fromPosition));
            // The new allEngineIds is the new visible order followed by the ids not in it, which
            // keep their earlier relative order.
            final ArrayList<Integer> reorderedAllEngineIds = (ArrayList<Integer>) SearchEngineManager.engineOrder.clone();
            for (int engineId : SearchEngineManager.allEngineIds) {
                if (!SearchEngineManager.engineOrder.contains(engineId)) {
                    reorderedAllEngineIds.add(engineId);
                }
            }
            SearchEngineManager.allEngineIds = reorderedAllEngineIds;
            // In that example, a selected id 4 is now found at 2; a missing id (-1) falls back to
            // row 0.
            selectedPosition = SearchEngineManager.engineOrder.indexOf(selectedEngineId);
            lastPosition = selectedPosition;
            if (selectedPosition == -1) {
                selectedPosition = 0;
                lastPosition = 0;
            }

            // Only this single move is notified, with no full rebind, so each radio stays with its
            // row by stable id.
            SearchEngineAdapter.this.notifyItemMoved(fromPosition, toPosition);

            orderChanged = true;
            needsSave = true;
            int engineId = SearchEngineManager.engineOrder.get(toPosition);
            String direction;
            if (toPosition < fromPosition) {
                direction = " - Upwards";
            } else {
                direction = " - Downwards";
            }
            // The label is the moved engine's name plus the direction; a move from 2 to 0 gives
            // "<name> - Upwards".
            Analytics.logEvent("Search_Engine_Reordered",
                    SearchEngineManager.engines.get(engineId).name + direction);
            return true;
        }

        @Override
        public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // 2: the item is being dragged
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                isDragging = true;
                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                ObjectAnimator oa = ObjectAnimator.ofObject(viewHolder.itemView, "backgroundColor", argbEvaluator, 0, Integer.MIN_VALUE);
                oa.setDuration(400);
                oa.start();
            }
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * Switches reorder mode and rebinds every row to show or hide the drag handles. animate is
     * cleared so the checks made during that rebind do not post another full rebind.
     */
    public final void setReorderMode(boolean needsReordering) {
        reorderMode = needsReordering;
        checkListener.animate = false;
        notifyDataSetChanged();
        // The options menu is rebuilt when the action bar is shown, presumably because it shows
        // reorder state.
        if (context instanceof QuickSearchActivity && ((QuickSearchActivity) context).actionBarShown) {
            ((QuickSearchActivity) context).invalidateOptionsMenu();
        }
    }

    /**
     * Selects a row by position, either by clicking its visible child or, when no matching child
     * is found, by setting and reporting selectedPosition directly.
     */
    public final void selectPosition(int position) {
        QSApplication.logMessage("RecyclerViewSEAdapter.setSelectedPosition(), position = " + position);
        // Row 0 is scrolled to first. After 200 ms, selectedPosition is forced to 0, the first
        // child is clicked, and all rows are rebound.
        if (position == 0) {
            recyclerView.smoothScrollToPosition(0);
            checkListener.animate = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedPosition = 0;
                    onClick(recyclerView.getChildAt(0));
                    notifyDataSetChanged();
                }
            }, 200);
            return;
        }
        boolean needsRefresh = true;
        // getChildAt takes a child index, not an adapter position, so the holder's position is
        // compared; the two match only when row 0 is the first child.
        final View engineView = recyclerView.getChildAt(position);
        if (engineView != null && position == ((EngineViewHolder) engineView.getTag()).getAdapterPosition()) {
            onClick(engineView);
            needsRefresh = false;
        }
        // Otherwise the listener is told with false, then the state is set and every row is
        // rebound with animate off, so binding alone checks the right radio.
        if (needsRefresh) {
            selectionListener.onResult(position, false);
            selectedPosition = position;

            checkListener.animate = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onClick(final View v) {
        if (v != null) {
            final EngineViewHolder holder = (EngineViewHolder) v.getTag();
            holder.radioButton.toggle();
        }
    }

    @Override
    public final boolean onLongClick(final View v) {
        CustomizeListDialog dialog = new CustomizeListDialog();
        dialog.setArguments(new Bundle());
        dialog.parent = this;
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        if (context instanceof QuickSearchActivity) {
            if (((QuickSearchActivity) context).resumed) dialog.show(fm, "dialogCL");
        } else {
            dialog.show(fm, "dialogCL");
        }
        return true;
    }

    /**
     * Prompt whose three buttons carry the tags 1, 2 and 3. Tag 1 opens the hide dialog, tag 2
     * toggles reorder mode, and tag 3 only dismisses.
     */
    public static class CustomizeListDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

        public SearchEngineAdapter parent;

        @Override
        public final Dialog onCreateDialog(final Bundle savedInstanceState) {
            final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_customize_list_prompt, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);

            final TextView titleView = new TextView(getActivity());
            titleView.setText(R.string.edit_search_engines);
            titleView.setGravity(Gravity.CENTER);

            // The single-argument setTextAppearance is used only from API 23; older versions get
            // white text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
            } else {
                titleView.setTextColor(Color.WHITE);
            }

            titleView.setTextSize(18.0f);
            final int px10 = QSApplication.dpToPx(10.0f);
            titleView.setPadding(px10, QSApplication.dpToPx(15.0f), px10, px10);

            builder.setCustomTitle(titleView);

            Button button = layout.findViewById(R.id.switch_items_on_or_off);
            button.setTag(1);
            button.setOnClickListener(this);

            button = layout.findViewById(R.id.reorder_items);
            // The reorder button reads finish_reordering when the parent is already in reorder
            // mode.
            if (parent != null && parent.reorderMode) {
                button.setText(R.string.finish_reordering);
            }
            button.setTag(2);
            button.setOnClickListener(this);

            button = layout.findViewById(R.id.cancel_button);
            button.setTag(3);
            button.setOnClickListener(this);
            return builder.create();
        }

        @Override
        public final void onClick(final View v) {
            // parent is null before an adapter links it or after detach. In that case the click is
            // only recorded with Crashlytics, and every path still dismisses the dialog.
            if (parent == null) {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("Error! parent = null"));
            } else {
                // The tags are autoboxed Integers, so equals(1) compares with Integer 1; tag 3
                // matches neither branch.
                if (v.getTag().equals(1)) {
                    final SearchEngineAdapter adapter = parent;
                    final FragmentManager fm = ((AppCompatActivity) adapter.context).getSupportFragmentManager();
                    // The hide dialog receives the adapter's selectedPosition as
                    // currentSelectedPosition and reports back through the adapter's
                    // onEngineSelected.
                    final int position = adapter.selectedPosition;
                    final HideSearchEnginesDialogFragment dialog = new HideSearchEnginesDialogFragment();
                    final Bundle arguments = new Bundle();
                    arguments.putInt("currentSelectedPosition", position);
                    dialog.setArguments(arguments);
                    dialog.setEngineSelectedListener(adapter);
                    dialog.show(fm, "dialogSH");
                } else if (v.getTag().equals(2)) {
                    if (parent.reorderMode) {
                        parent.setReorderMode(false);
                    } else {
                        parent.setReorderMode(true);
                    }
                }
            }
            dismiss();
        }

        @Override
        public final void onDetach() {
            // Clearing parent on detach stops the detached fragment from holding the adapter and
            // its context.
            super.onDetach();
            parent = null;
        }
    }
}
