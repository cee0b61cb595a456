/*
 * Shows each theme's preview, loaded from its URL through the shared image loader with a
 * placeholder drawable, while hiding the lock icon on every row.
 */
package com.ss.berris.configs

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berries.R
import com.ss.berris.themes.Theme2
import com.ss.common.WrapImageLoader

class ThemeListAdapter(private val list: List<Theme2>, layoutResId: Int) : BaseQuickAdapter<Theme2, BaseViewHolder>(layoutResId, list) {
    override fun convert(helper: BaseViewHolder, item: Theme2) {
        helper.setVisible(R.id.icon_locked, false)

        WrapImageLoader.getInstance()
                .displayImage(item.previewUrl, R.drawable.theme_placeholder, helper.getView<ImageView>(R.id.screenshot))

    }
}
