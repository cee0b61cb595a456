/*
 * Grid adapter for a tier's preview images in GoPremiumFreeActivity. Each row binds only an image
 * and its opacity, and the unlocked count fixed at construction decides which rows are shown at
 * full strength.
 */
package com.ss.berris.store

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berries.R

/**
 * The items a tier unlocks, two per point past the previous tier's cost (starting at the third);
 * locked ones are dimmed.
 */
class ConvertItemsAdapter(
    private val unlocked: Int,
    layoutRes: Int,
    items: ArrayList<GoPremiumFreeActivity.ItemData>
) : BaseQuickAdapter<GoPremiumFreeActivity.ItemData, BaseViewHolder>(layoutRes, items) {

    override fun convert(helper: BaseViewHolder, item: GoPremiumFreeActivity.ItemData) {
        val image = helper.itemView.findViewById<ImageView>(R.id.preview_image) ?: helper.itemView as? ImageView
        image?.setImageResource(item.drawable)
        // Positions pair up by integer halving. With unlocked = 2, positions 2 to 5 map to 1 and 2
        // and are opaque, while 0, 1 and 6 onwards stay at 0.3. With unlocked = 0 the range is
        // empty, so every row is dim.
        image?.alpha = if (helper.adapterPosition / 2 in 1..unlocked) 1f else 0.3f
    }
}
