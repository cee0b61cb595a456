package com.ss.berris.home

import android.app.Dialog
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ss.arison.plugins.PluginObj

/**
 * A tapped plugin goes into the dialog's slot when free; otherwise after the premium flow unlocks it.
 */
class PluginTouchListener(private val d: Dialog?, private val dialog: SelectPluginV1Dialog) : OnItemClickListener() {

    override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val plugin = dialog.pluginsAdapter.getItem(position) ?: return
        dialog.report("click", "${plugin.id}")
        if (dialog.isFree(plugin)) {
            select(plugin)
        } else {
            dialog.goPremium("previewPlugin") { unlocked -> if (unlocked) select(plugin) }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun select(plugin: PluginObj) {
        d?.dismiss()
        TODO("Config menu, customisation dialogs, tutorial and the console's response")
    }
}
