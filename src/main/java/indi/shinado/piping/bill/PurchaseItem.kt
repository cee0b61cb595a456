/*
 * Describes a purchase by SKU, price text and order id, and holds the result codes.
 */
package indi.shinado.piping.bill

class PurchaseItem(val skuId: String, val price: String, val orderId: String) {
    companion object {
        const val CODE_SUCCEED = 1
        const val ERROR_CODE_INVALID_ID = -201
    }
}
