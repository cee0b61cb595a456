/*
 * Shows each plugin's preview image, hides the lock layer on every row, and marks a plugin as
 * applied when its id is among the given ids.
 */
package com.ss.berris.configs

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.arison.plugins.PluginObj
import com.ss.berries.R

class PluginListAdapter(private val ids: List<Int>, layoutResId: Int) : BaseQuickAdapter<PluginObj, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: PluginObj) {
        helper.setVisible(R.id.layer_locked, false)
        helper.setImageResource(R.id.preview_image, item.preview)

        helper.setVisible(R.id.ic_applied, ids.contains(item.id))
    }
}
