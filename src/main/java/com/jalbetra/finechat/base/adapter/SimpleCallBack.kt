/*
 * An ItemTouchHelper callback that allows dragging in all four directions with swiping off. It
 * passes each move's adapter positions to the adapter and tells it when a drag starts or ends.
 */
package com.jalbetra.finechat.base.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag-to-reorder for a grid or list, handed to the adapter. */
class SimpleCallBack(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperAdapter {
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
        fun onClearView(): Boolean
        fun onItemIdle(idle: Boolean)
    }

    /**
     * The swipe flags are 0, so ItemTouchHelper never swipes and onSwiped is not reached.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // True when the helper returns to idle after a drag, false when a holder is picked up.
        adapter.onItemIdle(actionState == ItemTouchHelper.ACTION_STATE_IDLE)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs after the helper resets the dragged view, so the adapter can act on the finished
        // drag.
        adapter.onClearView()
    }
}
