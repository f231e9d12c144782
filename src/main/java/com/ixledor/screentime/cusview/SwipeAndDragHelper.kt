/*
 * Adapts ItemTouchHelper to a two-method contract. A vertical drag reports old and new adapter
 * positions at each step, and a swipe to either side reports the swiped row.
 */
package com.ixledor.screentime.cusview

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets rows be dragged up and down and swiped sideways; the contract decides what each does.
 */
class SwipeAndDragHelper(private val contract: ActionCompletionContract) : ItemTouchHelper.Callback() {

    interface ActionCompletionContract {
        fun onViewMoved(oldPosition: Int, newPosition: Int)
        fun onViewSwiped(position: Int)
    }

    /**
     * Up and down are drag directions; START and END are swipe directions that follow layout
     * direction, so they mirror in right-to-left layouts.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        contract.onViewMoved(viewHolder.adapterPosition, target.adapterPosition)
        // True tells ItemTouchHelper the move happened, so onViewMoved is expected to reorder the
        // adapter's data to match.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The direction is ignored, so a swipe to either side has the same effect.
        contract.onViewSwiped(viewHolder.adapterPosition)
    }
}
