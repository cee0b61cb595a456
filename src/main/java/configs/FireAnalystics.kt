package configs

import android.content.Context
import com.ss.common.Logger

/**
 * Analytics stand-in: events are logged.
 */
open class FireAnalystics {
    open fun logEvent(context: Context?, event: String) = Logger.d("FireAnalystics", event)
}
