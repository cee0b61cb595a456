/*
 * Runs with no arguments after login: it records the purchase as CODE_SUCCEED and hands the rest
 * to PurchasedRecordCallback with the same item and dialog.
 */
package billing

import android.app.Dialog
import indi.shinado.piping.bill.PurchaseItem

/**
 * After the login that follows a VIP purchase, the purchase is recorded under the user.
 */
class PurchasedLoginRunnable(private val premiumDialog: PremiumDialog, private val item: PurchaseItem, private val dialog: Dialog) : () -> Unit {
    override fun invoke() =
        premiumDialog.updatePurchaseRecord(item, PurchaseItem.CODE_SUCCEED, PurchasedRecordCallback(premiumDialog, item, dialog))
}
