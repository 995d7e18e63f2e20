package app.searchui;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.WeakHashMap;

import views.ViewNameMap;

/**
 * On touch down, starts a swipe immediately through the adapter's ItemTouchHelper.
 */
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
            ItemTouchHelper.Callback swipeCallback = adapter.dragCallback;
            RecyclerView recyclerView = adapter.recyclerView;
            int movementFlags = swipeCallback.getMovementFlags(recyclerView, this.viewHolder);

            WeakHashMap<View, String> weakMap = ViewNameMap.names;
            int layoutDir = recyclerView.getLayoutDirection();

            // Turn relative start/end flags into absolute left/right flags for the layout direction
            int startDecor = movementFlags & 0x303030;
            if (startDecor != 0) {
                movementFlags &= ~startDecor;
                if (layoutDir == 0) {
                    movementFlags |= startDecor >> 2;
                } else {
                    movementFlags |= (startDecor >> 1) & (~0x303030);
                    movementFlags |= ((startDecor >> 1) & 0x303030) >> 2;
                }
            }

            // Only the highest byte matters here; if it is empty, no drag begins.
            boolean movable = (movementFlags & 0xff0000) != 0;
            if (movable) {
                RecyclerView.ViewHolder holder = this.viewHolder;
                View holderView = holder.itemView;

                // Only holders still attached to the helper's RecyclerView may be selected.
                if (holderView.getParent() == recyclerView) {
                    // Fresh tracker and zeroed values so earlier gestures do not affect this drag.
                    // 2 is ItemTouchHelper's drag action state.
                    itemTouchHelper.startDrag(holder); // does both, then selects the holder in state 2
                }
            }
        }
        // Returns false so the row still gets normal touch handling.
        return false;
    }
}
