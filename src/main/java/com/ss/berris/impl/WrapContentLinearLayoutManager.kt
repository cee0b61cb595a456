/*
 * A LinearLayoutManager whose only change is around the layout pass; orientation, reverse layout
 * and all other behaviour come from the constructor arguments, which are passed straight through.
 */
package com.ss.berris.impl

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Swallows the IndexOutOfBoundsException RecyclerView throws when rows change during a layout.
 */
class WrapContentLinearLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
        }
    }
}
