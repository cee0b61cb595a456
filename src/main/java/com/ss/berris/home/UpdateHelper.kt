/*
 * Shows an update dialog whose button opens a URL taken from remote config, and reports "show" and
 * "click" analytics events under the caller's tag. The URL comes from the config value: one entry
 * is picked at random when the value holds semicolons, otherwise the whole value is used.
 */
package com.ss.berris.home

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ss.berries.R
import com.ss.berris.analystics.Analystics
import com.ss.berris.helper.WebsiteUtil
import com.ss.common.Logger
import com.ss.common.util.CommonUtil
import configs.RemoteConfig

class UpdateHelper(val context: Context) {

    fun update(from: String) {
        // The URL is chosen once, before the dialog exists, so every click on this dialog opens
        // the same entry.
        val url = getUpdateUrl()
        Analystics.report(context, from, "show")
        val dialog = Dialog(context, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_free_unlock_fail_n_update)
        // Any exception from showing the dialog or wiring its button is caught and ignored, so the
        // dialog may simply not appear.
        try {
            dialog.show()
            dialog.findViewById<View>(R.id.btn_update).setOnClickListener {
                Analystics.report(context, from, "click")
                WebsiteUtil.start(context, url)
                dialog.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    fun getUpdateUrl(): String {
        val raw = RemoteConfig().getString(RemoteConfig.AD_FAIL_TO_UPDATE_URL)
        // For example, "a;b" splits into two entries and the random index picks one of them.
        if (raw.contains(";")) {
            val list = raw.split(";")
            val index = CommonUtil.getRandom(list.size, 0)
            Logger.d("UpdateHelper", "$raw\n, $index, ${list[index]}")
            return list[index]
        } else {
            Logger.d("UpdateHelper", raw)
            return raw
        }
    }
}
