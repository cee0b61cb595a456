// Stand-in for BaseRecyclerViewAdapterHelper 2.x: an adapter whose rows can be reordered by dragging.
package com.chad.library.adapter.base;

import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import java.util.Collections;
import java.util.List;

/**
 * There is no swipe-to-dismiss; the library's draggable adapter also offers enableSwipeItem and
 * swipe listener callbacks.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private androidx.recyclerview.widget.ItemTouchHelper mItemTouchHelper;
    private int mToggleViewId = View.NO_ID;
    private OnItemDragListener mOnItemDragListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /** Drag starts on touch-down on toggleViewId; the app only drags by a handle, never on long press. */
    public void enableDragItem(androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper, int toggleViewId, boolean dragOnLongPress) {
        mItemTouchHelper = itemTouchHelper;
        mToggleViewId = toggleViewId;
    }

    public OnItemDragListener getOnItemDragListener() {
        return mOnItemDragListener;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        mOnItemDragListener = listener;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        super.onBindViewHolder(holder, position);
        View toggle = mItemTouchHelper == null ? null : holder.itemView.findViewById(mToggleViewId);
        if (toggle == null) return;
        toggle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            mItemTouchHelper.startDrag(holder);
            return true;
        });
    }

    public void remove(T item) {
        int position = mData.indexOf(item);
        if (position >= 0) remove(position);
    }

    private boolean inRange(int position) {
        return position >= 0 && position < mData.size();
    }

    public void onItemDragStart(RecyclerView.ViewHolder viewHolder) {
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragStart(viewHolder, viewHolder.getAdapterPosition());
        }
    }

    /** Moves the source row's item to the target row's place in the data, then notifies. */
    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (inRange(from) && inRange(to)) {
            if (from < to) {
                for (int i = from; i < to; i++) Collections.swap(mData, i, i + 1);
            } else {
                for (int i = from; i > to; i--) Collections.swap(mData, i, i - 1);
            }
            notifyItemMoved(from, to);
        }
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder) {
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragEnd(viewHolder, viewHolder.getAdapterPosition());
        }
    }
}
