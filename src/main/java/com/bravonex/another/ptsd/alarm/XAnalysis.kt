/*
 * Reports a key, with or without a message, to Analystics under the "xa" event name.
 */
package com.bravonex.another.ptsd.alarm

import android.content.Context
import com.ss.berris.analystics.Analystics

object XAnalysis {
    @JvmStatic
    fun report(context: Context, key: String) = Analystics.report(context, "xa", key)

    @JvmStatic
    fun report(context: Context, key: String, msg: String) = Analystics.report(context, "xa", key, msg)
}
