/*
 * Turns ISucceedCallback results into a Boolean for the function, dropping the key and the
 * message.
 */
package billing

import indi.shinado.piping.saas.ISucceedCallback

class PurchaseRecordCallback(private val function: (succeed: Boolean) -> Unit) : ISucceedCallback {
    override fun onSucceed(key: String?) = function(true)

    override fun onFail(msg: String?) = function(false)
}
