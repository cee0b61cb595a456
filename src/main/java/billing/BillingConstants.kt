/*
 * Holds the product ids and purchase types shared by the billing code, plus price strings that
 * start empty and are assigned at run time.
 */
package billing

class BillingConstants {
    companion object {
        const val INAPP = "inapp"
        const val SUBS = "subs"
        const val INAPP_SINGLE = "premium_single"
        const val INAPP_VIP = "premium_vip"
        const val INAPP_VIP_DISCOUNT = "premium_vip_discount"
        const val INAPP_VIP_ORIGINAL = "premium_vip_original"
        const val SUB_MONTHLY = "premium_monthly"

        /**
         * Store prices, kept once queried.
         */
        var PRICE_SINGLE = ""
        var PRICE_VIP_DISCOUNT = ""
        var PRICE_VIP_ORIGINAL = ""
    }
}
