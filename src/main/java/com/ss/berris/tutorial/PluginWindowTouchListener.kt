/*
 * Click listener on the plugin picker's list. It shares the selected list and the windows adapter
 * with ConfigPopupWindowDialog, so an addition shows in the grid and in the saved configuration
 * without a reload.
 */
package com.ss.berris.tutorial

import android.app.Dialog
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ss.arison.plugins.PluginObj

/**
 * Adds the picked plugin as "plugin://<id>?drawable=<preview>" to the windows grid and the stored
 * selection, then closes the plugin dialog.
 */
class PluginWindowTouchListener(
    private val windowsAdapter: BaseQuickAdapter<String, BaseViewHolder>,
    private val selected: MutableList<String>,
    private val dialog: ConfigPopupWindowDialog,
    private val pluginDialog: Dialog
) : OnItemClickListener() {

    override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        // Hard cast, so the picker's adapter must hold PluginObj items or the click throws.
        val plugin = adapter.getItem(position) as PluginObj
        val item = "plugin://${plugin.id}?drawable=${plugin.preview}"
        // A plugin already in the selection is not added twice, but the picker still closes.
        if (!selected.contains(item)) {
            selected.add(item)
            // The whole list is stored, joined with ";", before the grid is updated.
            dialog.configurations.setWindowTypeList(selected.joinToString(";"))
            windowsAdapter.addData(item)
        }
        pluginDialog.dismiss()
    }
}
