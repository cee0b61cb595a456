/*
 * Binds each package name to a row showing its app label and icon, both read from the package
 * manager.
 */
package com.ss.berris.configs

import android.content.pm.PackageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berries.R

class NotificationAppAdapter(
        private val data: ArrayList<String>,
        private val packageManager: PackageManager,
        private val whiteList: List<String>,
        layoutResId: Int
) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, pkg: String) {
        helper.setText(R.id.notification_item_label, packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)))
        helper.setImageDrawable(R.id.notification_item_icon, packageManager.getApplicationIcon(pkg))
        // The tick marks packages found in the white list; the check runs on each bind, so a
        // changed list shows only after rows are rebound.
        helper.setImageResource(R.id.notification_item_cb, if (whiteList.contains(pkg)) R.drawable.ic_tick else R.drawable.ic_white_unticked)
    }
}
