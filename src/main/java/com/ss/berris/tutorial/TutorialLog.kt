/*
 * Sends tutorial events to analytics under the fixed "TTRL" category; TAG is also reused as a
 * source prefix, as in the colour dialog.
 */
package com.ss.berris.tutorial

import android.content.Context
import com.ss.berris.analystics.Analystics

object TutorialLog {
    const val TAG = "TTRL"

    @JvmStatic
    fun log(context: Context, msg: String) = Analystics.report(context, TAG, msg)
}
