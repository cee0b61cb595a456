/*
 * Gate between a tap in the theme store and ApplyThemeHelper. Every path reports the click. The
 * apply path also reports the apply before it writes the theme's configs, preview and sId through
 * ApplyThemeHelper and answers true.
 */
package com.ss.berris.themes

import android.app.Activity
import billing.BillingManager
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.store.StoreReports
import com.ss.berris.store.WatchAdToApplyDialog
import indi.shinado.piping.bridge.IConfigBridge

/**
 * Applies a stored theme: at once for premium users or when free is set, otherwise after a
 * rewarded ad (or without one when no ad is available). then gets whether it was applied.
 */
class ConsumeThemeHelper(private val activity: Activity, private val isVIP: Boolean) {

    fun applyTheme(billingManager: BillingManager?, theme: Theme2, from: String, free: Boolean, then: (Boolean) -> Unit) {
        StoreReports.report(activity, from, "click_${theme.sId}")
        if (isVIP || free) {
            apply(theme, from, then)
            return
        }
        // A null preview becomes an empty string, which makes the dialog skip loading a banner.
        WatchAdToApplyDialog(activity, from, theme.preview ?: "").doShow {
            // AD_DISABLED counts as success, so when no rewarded ad exists the theme is applied
            // anyway; NONE, from closing the dialog, answers false.
            if (it == IConfigBridge.Status.APPLIED || it == IConfigBridge.Status.AD_DISABLED) {
                apply(theme, from, then)
            } else {
                then(false)
            }
        }
    }

    private fun apply(theme: Theme2, from: String, then: (Boolean) -> Unit) {
        StoreReports.report(activity, from, "apply_${theme.sId}")
        ApplyThemeHelper.applyTheme(activity, theme.configs, theme.preview, theme.sId)
        then(true)
    }
}
