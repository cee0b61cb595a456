/*
 * Paints each row's whole background with its ConfigTemplate's theme color, using a row layout
 * whose id the caller supplies.
 */
package com.ss.berris.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berris.configs.ConfigTemplate

class ColorTemplateAdapter(private val list: List<ConfigTemplate>, layoutId: Int) :
    BaseQuickAdapter<ConfigTemplate, BaseViewHolder>(layoutId, list) {

    override fun convert(helper: BaseViewHolder, item: ConfigTemplate) {
        helper.itemView.setBackgroundColor(item.theme)
    }

}
