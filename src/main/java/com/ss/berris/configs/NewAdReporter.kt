/*
 * report(ctx, "shown") logs new_ad_shown through Analystics; apart from the null check it only
 * adds that prefix.
 */
package com.ss.berris.configs

import android.content.Context
import com.ss.berris.analystics.Analystics

object NewAdReporter {

    /**
     * Reported under the "new_ad" category; a null context reports nothing.
     */
    @JvmStatic
    fun report(context: Context?, event: String) {
        if (context != null) Analystics.report(context, "new_ad", event)
    }
}
