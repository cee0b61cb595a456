/*
 * Reports purchase steps to Analystics as "purchase" events, each with a name and an event string.
 */
package billing

import android.content.Context
import com.ss.berris.analystics.Analystics

object PurchaseAnalystics {
    @JvmStatic
    fun log(context: Context, name: String, event: String) = Analystics.report(context, "purchase", name, event)
}
