package com.ss.berris.configs

import android.net.Uri
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berries.R
import com.ss.common.WrapImageLoader

class WindowItemAdapter(
        private val data: ArrayList<String>,
        private val selected: List<String>,
        private val fragment: ConfigurationFragment,
        layoutResId: Int) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: String) {

        helper.setVisible(R.id.ic_selected, selected.contains(item))
        if (item.startsWith("plugin://")) {
            val url = Uri.parse(item)
            val drawable = url.getQueryParameter("drawable")
            fragment.log("popupitem: $item, $drawable")
            try {
                // With no drawable parameter this falls back to the launcher icon. A non-numeric
                // value throws, leaving the row's previous image.
                helper.setImageResource(R.id.preview_image, drawable?.toInt()
                      ?: R.drawable.ic_launcher)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else
            WrapImageLoader.getInstance().displayImage(item, helper.getView<ImageView>(R.id.preview_image))
    }
}
