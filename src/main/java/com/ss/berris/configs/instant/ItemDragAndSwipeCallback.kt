/*
 * Turns ItemTouchHelper events into the adapter's drag hooks, in order: onItemDragStart when a
 * drag begins, onItemDragMoving for each step and onItemDragEnd when the view is released. A null
 * adapter makes all three no-ops, while moves are still accepted.
 */
package com.ss.berris.configs.instant

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Vertical drag for the selected instant runs; the adapter's drag handle starts the drag, and
 * the adapter moves its items and tells its drag listener. No swipe.
 */
class ItemDragAndSwipeCallback(private val adapter: BaseItemDraggableAdapter<InstantItem, BaseViewHolder>?) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter?.onItemDragMoving(source, target)
        // Returning true tells ItemTouchHelper that the move took place, so it keeps following the
        // finger to the next target.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // The idle state after a drag passes a null holder; clearView handles that state instead.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            adapter?.onItemDragStart(viewHolder)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter?.onItemDragEnd(viewHolder)
    }
}
