/*
 * Implements IBillManager over PlayStore, looking prices up at once and delivering every answer
 * through post. post runs its action on the main thread, or, while paused, keeps it in held until
 * onResume runs the held actions in the order they were posted. The purchase call itself happens
 * inside the posted action.
 */
package billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ss.berris.billingstub.PlayStore
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem

/**
 * The app's billing client over the store. Answers come on the main thread; while paused they are
 * held until onResume.
 */
open class BillingManager(context: Context) : IBillManager {
    private val handler = Handler(Looper.getMainLooper())
    private val held = ArrayList<() -> Unit>()
    private var paused = false

    protected fun post(r: () -> Unit) {
        // paused is read when the action runs, not when it is posted, so an action posted just
        // before onPause still waits for onResume.
        handler.post { if (paused) held.add(r) else r() }
    }

    override fun querySkuDetails(skus: List<String>, type: String, then: (List<SkuItem>?) -> Unit) {
        // Skus without a price are dropped, so two skus with only one priced give a one-item list.
        val items = skus.mapNotNull { sku -> PlayStore.price(sku, type)?.let { SkuItem(sku, it) } }
        post { then(items) }
    }

    /**
     * False when the sku is not sold; otherwise the callback gets the paid item or the cancellation.
     */
    override fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean {
        val price = PlayStore.price(sku) ?: return false
        post {
            val orderId = PlayStore.purchase(sku)
            val item = PurchaseItem(sku, price, orderId ?: "")
            if (orderId == null) {
                callback.onPurchaseCancelled(item, PlayStore.USER_CANCELED)
            } else {
                callback.onPurchasesUpdated(item)
                callback.onItemPurchased(sku)
            }
        }
        return true
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        val ready = held.toList()
        held.clear()
        ready.forEach { it() }
    }
}
