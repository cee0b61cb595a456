/*
 * Shows each ConsoleWidget's drawable resource in the preview_image view of a cell;
 * SelectConsoleWidgetV1Dialog builds it with the item_plugin_preview layout.
 */
package com.ss.berris.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.arison.widgets.ConsoleWidget
import com.ss.berries.R

class ConsoleWidgetAdapter(layoutId: Int, list: ArrayList<ConsoleWidget>) :
    BaseQuickAdapter<ConsoleWidget, BaseViewHolder>(layoutId, list) {

    override fun convert(helper: BaseViewHolder, item: ConsoleWidget) {
        helper.setImageResource(R.id.preview_image, item.drawable)
    }

}
