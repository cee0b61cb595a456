/*
 * init queues then through post, so it runs on the main thread and waits while the manager is
 * paused.
 */
package billing

import android.app.Activity
import android.content.Context

class BillManagerWrap(context: Context) : BillingManager(context) {

    /**
     * Connects to the store; then runs once connected.
     */
    fun init(activity: Activity?, then: () -> Unit = {}) = post(then)
}
