/*
 * Continues the VIP purchase once the record write returns. The outcome is only logged, so
 * updateVIPStates runs after both success and failure.
 */
package billing

import android.app.Dialog
import com.ss.berris.IPremium
import indi.shinado.piping.bill.PurchaseItem

/**
 * Once the VIP purchase is recorded, the user's isVIP is written (with retries); then the dialog
 * reports the purchase and shows the VIP dialog.
 */
class PurchasedRecordCallback(private val premiumDialog: PremiumDialog, private val item: PurchaseItem, private val dialog: Dialog) : (Boolean) -> Unit {
    override fun invoke(succeed: Boolean) {
        premiumDialog.log("purchase recorded: $succeed")
        premiumDialog.updateVIPStates(item, 0, dialog) {
            dialog.dismiss()
            // Set before the callback and the VIP dialog run, so both see PURCHASED_VIP.
            premiumDialog.status = IPremium.Status.PURCHASED_VIP
            premiumDialog.callback?.onPurchasesUpdated(item)
            premiumDialog.displayVIPDialog()
        }
    }
}
