/*
 * Sends earn-points messages to Analystics under the "earn_points" event name.
 */
package billing

import android.content.Context
import com.ss.berris.analystics.Analystics

object EarnPointsAnalystics {
    @JvmStatic
    fun log(context: Context, msg: String) = Analystics.report(context, "earn_points", msg)
}
