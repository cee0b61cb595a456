/*
 * Thin wrapper that opens UnlockWidget4FreeDialog in its earn-points mode and turns its dismissal
 * into a single status callback.
 */
package com.ss.berris.store

import android.app.Activity
import billing.UnlockWidget4FreeDialog
import indi.shinado.piping.bridge.IConfigBridge

/**
 * Offers the earn-points route; answers GO_EARN_POINTS when taken, else NONE.
 */
class ApplyForFreeDialog(private val activity: Activity, private val from: String, preview: String) {

    fun show(then: (IConfigBridge.Status) -> Unit) {
        // A null status from the dismiss callback becomes NONE, so then always receives a non-null
        // status.
        UnlockWidget4FreeDialog(activity, from, UnlockWidget4FreeDialog.METHOD_EARN_POINTS)
            .setOnDismissCallback { then(it ?: IConfigBridge.Status.NONE) }
            .show()
    }
}
