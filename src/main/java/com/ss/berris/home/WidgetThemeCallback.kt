/*
 * The callback receives whether a theme was applied, and only true closes the dialog; false keeps
 * it open with its listener intact.
 */
package com.ss.berris.home

import android.app.Dialog

/**
 * Closes the widget dialog once a theme from its list is applied. The apply flow posts its own
 * interstitial, so the dialog's dismiss listener is dropped first.
 */
class WidgetThemeCallback(private val dialog: Dialog) : (Boolean) -> Unit {

    override fun invoke(applied: Boolean) {
        if (applied) {
            // Clearing first keeps the dismiss listener from running on this programmatic dismiss.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}
