package com.ss.berris.home

import android.app.Dialog

/**
 * Closes the plugin dialog once a theme from its list is applied, without its dismiss interstitial.
 */
class PluginThemeCallback(private val dialog: Dialog) : (Boolean) -> Unit {

    override fun invoke(applied: Boolean) {
        if (applied) {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}
