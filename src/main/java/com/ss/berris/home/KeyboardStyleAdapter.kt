/*
 * Shows each KeyboardStyle's drawable resource in the keyboard_preview image view of a row whose
 * layout id the caller picks, one style per row.
 */
package com.ss.berris.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shinado.piping.keyboard.KeyboardStyle
import com.ss.berries.R

class KeyboardStyleAdapter(private val styles: List<KeyboardStyle>, layoutId: Int) :
    BaseQuickAdapter<KeyboardStyle, BaseViewHolder>(layoutId, styles) {

    override fun convert(helper: BaseViewHolder, item: KeyboardStyle) {
        helper.setImageResource(R.id.keyboard_preview, item.drawable)
    }

}
