/*
 * Hands ad SDK setup to CommonAdSettings, passing the callback through unchanged.
 */
package galvinex.com.news.ads

import android.content.Context

object AdSettings {

    /**
     * then runs once the ad SDK has initialised.
     */
    @JvmStatic
    fun init(context: Context, then: () -> Unit) {
        CommonAdSettings.init(context, then)
    }
}
