package billing

/**
 * Buys the chosen product; productId suffixes its analytics events.
 */
class VipPurchaseRunnable(private val premiumDialog: PremiumDialog, private val sku: String, private val productId: String) : () -> Unit {
    override fun invoke() = PurchaseRunnable(premiumDialog, sku, productId).invoke()
}
