/*
 * Routes one purchase's store results back to PremiumDialog. On success the progress dialog goes
 * with the item to onInAppItemPurchased; on cancel it is dismissed here, and the cancellation is
 * logged as "cancelled" plus sub.
 */
package billing

import android.app.Dialog
import com.ss.berris.IPremium
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback

/**
 * Hands a paid item to the dialog; a cancelled purchase closes the progress and counts as failed.
 */
class PurchaseCallback(private val premiumDialog: PremiumDialog, private val sub: String, private val progress: Dialog) : PurchaseItemCallback {

    override fun onItemPurchased(sku: String) {
        premiumDialog.log("purchased $sku")
    }

    override fun onPurchasesUpdated(item: PurchaseItem) = premiumDialog.onInAppItemPurchased(item, progress)

    override fun onPurchaseCancelled(item: PurchaseItem, code: Int) {
        progress.dismiss()
        PurchaseAnalystics.log(premiumDialog.activity, premiumDialog.name, "cancelled$sub")
        // Set before onPurchaseFailed runs, so that method already sees the failed status.
        premiumDialog.status = IPremium.Status.PURCHASE_FAILED
        premiumDialog.onPurchaseFailed()
    }
}
