/*
 * Queries store prices for SKUs and starts purchases, reporting results through callbacks.
 */
package indi.shinado.piping.bill

interface IBillManager {
    fun querySkuDetails(skus: List<String>, type: String, then: (List<SkuItem>?) -> Unit)

    fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean
}
