/*
 * Two analytics shortcuts that differ only in the event category, "store_pro" or "store";
 * @JvmStatic lets Java call them as static methods.
 */
package com.ss.berris.store

import android.content.Context
import com.ss.berris.analystics.Analystics

object StoreReports {
    @JvmStatic
    fun reportPro(context: Context?, from: String, event: String) = Analystics.report(context, "store_pro", from, event)

    @JvmStatic
    fun report(context: Context?, from: String, event: String) = Analystics.report(context, "store", from, event)
}
