/*
 * Starts dragging an engine row as soon as a finger touches it, so the row can be reordered
 * without a long press. On ACTION_DOWN it asks the adapter's ItemTouchHelper callback for the
 * row's movement flags and resolves relative directions for the layout direction. It starts the
 * drag only if dragging is allowed and the row is still attached to the adapter's RecyclerView.
 */
package app.searchui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final SearchEngineAdapter engineAdapter;
    public final SearchEngineAdapter.EngineViewHolder viewHolder;

    public SwipeTouchListener(SearchEngineAdapter engineAdapter, SearchEngineAdapter.EngineViewHolder holder) {
        this.engineAdapter = engineAdapter;
        this.viewHolder = holder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SearchEngineAdapter adapter = this.engineAdapter;

            ItemTouchHelper itemTouchHelper = adapter.touchHelper;
            ItemTouchHelper.Callback dragCallback = adapter.dragCallback;
            RecyclerView recyclerView = adapter.recyclerView;
            int movementFlags = dragCallback.getMovementFlags(recyclerView, this.viewHolder);

            int layoutDir = recyclerView.getLayoutDirection();

            // Turn relative start/end flags into absolute left/right flags for the layout direction
            int relativeFlags = movementFlags & 0x303030;
            // Within each byte, start is 0x10 and end is 0x20. In LTR, shifting right by 2 gives
            // 0x04 (left) and 0x08 (right). In RTL, start 0x10 >> 1 = 0x08 becomes right, while
            // end 0x20 >> 1 = 0x10 lands in the mask and is shifted by 2 more to 0x04, left.
            if (relativeFlags != 0) {
                movementFlags &= ~relativeFlags;
                if (layoutDir == View.LAYOUT_DIRECTION_LTR) {
                    movementFlags |= relativeFlags >> 2;
                } else {
                    movementFlags |= (relativeFlags >> 1) & (~0x303030);
                    movementFlags |= ((relativeFlags >> 1) & 0x303030) >> 2;
                }
            }

            // The drag byte is bits 16 to 23 (state 2 times 8 bits). A zero there means the
            // callback does not allow this row to be dragged.
            boolean movable = (movementFlags & 0xff0000) != 0;
            if (movable) {
                RecyclerView.ViewHolder holder = this.viewHolder;
                View holderView = holder.itemView;

                // A row whose view is not currently a child of the RecyclerView is skipped.
                if (holderView.getParent() == recyclerView) {
                    // Fresh tracker and zeroed values so earlier gestures do not affect this drag.
                    // 2 is ItemTouchHelper's drag action state.
                    itemTouchHelper.startDrag(holder); // does both, then selects the holder in state 2
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the row's other touch handling still
        // receives the event.
        return false;
    }
}
