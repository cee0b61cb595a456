/*
 * Clicks on the window grid flip membership in the shared selected list, keyed by the item's
 * string in all.
 */
package com.ss.berris.tutorial

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

/**
 * Toggles a popup window in the selection and stores the ";"-joined list at once.
 */
class SelectWindowTouchListener(
    private val all: ArrayList<String>,
    private val selected: MutableList<String>,
    private val dialog: ConfigPopupWindowDialog
) : OnItemClickListener() {

    override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        val item = all[position]
        // remove returns false when the item is absent, so one call both removes a selected item
        // and detects one to add; added items go to the end, which changes the stored order.
        if (!selected.remove(item)) selected.add(item)
        dialog.configurations.setWindowTypeList(selected.joinToString(";"))
        // Only that row is bound again, so its look can follow the new state.
        adapter.notifyItemChanged(position)
    }
}
