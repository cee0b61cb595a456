package billing

/** Buys the chosen product: the same run as PurchaseRunnable, productId suffixing its analytics events. */
typealias VipPurchaseRunnable = PurchaseRunnable
