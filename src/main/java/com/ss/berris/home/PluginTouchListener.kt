/*
 * Handles taps in SelectPluginV1Dialog's plugin list and fills the dialog's current slot. Each tap
 * is reported, and the item is applied when isFree allows it or once the premium flow reports an
 * unlock. Applying stores the id for that slot in PluginSettings, posts PluginChangedEvent with
 * the slot and closes d.
 */
package com.ss.berris.home

import android.app.Dialog
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ss.arison.plugins.PluginChangedEvent
import com.ss.arison.plugins.PluginObj
import com.ss.arison.plugins.PluginSettings
import org.greenrobot.eventbus.EventBus

/**
 * A tapped plugin goes into the dialog's slot when free; otherwise after the premium flow unlocks it.
 */
class PluginTouchListener(private val d: Dialog?, private val dialog: SelectPluginV1Dialog) : OnItemClickListener() {

    override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The item comes from the dialog's own pluginsAdapter rather than the adapter argument,
        // and a null item ends the tap.
        val plugin = dialog.pluginsAdapter.getItem(position) ?: return
        dialog.report("click", "${plugin.id}")
        if (dialog.isFree(plugin)) {
            select(plugin)
        } else {
            // select runs only on a true result, so a failed or dismissed unlock stores nothing.
            dialog.goPremium("previewPlugin") { unlocked -> if (unlocked) select(plugin) }
        }
    }

    /** Stores the plugin into the dialog's slot and tells the console. */
    private fun select(plugin: PluginObj) {
        // Saving comes before posting, so listeners see the new plugin in this slot; other slots
        // keep their ids.
        PluginSettings(dialog.home).setPluginId(dialog.slot, plugin.id)
        EventBus.getDefault().post(PluginChangedEvent(dialog.slot, plugin.id))
        d?.dismiss()
    }
}
