/*
 * Runs one purchase when invoked as a function. A user who already has VIP premium only gets the
 * dialog closed; otherwise a progress dialog is shown and the billing manager starts the purchase
 * with a callback.
 */
package billing

import com.ss.berries.R
import com.ss.berris.widget.ProgressDialog

class PurchaseRunnable(private val premiumDialog: PremiumDialog, private val sku: String, private val sub: String) : () -> Unit{

    override fun invoke(){
        val user = premiumDialog.user
        if(user != null && user.isVIPPremium){
            premiumDialog.dismiss()
            return
        }

        val dialog = ProgressDialog.show(premiumDialog.activity,
                premiumDialog.context.getString(R.string.purchase_in_progress),
                premiumDialog.context.getString(R.string.please_wait_until_dismiss))
        // When startPurchase returns false, the only step taken here is logging an analytics event
        // named "failed" plus sub.
        if (!premiumDialog.billingManager.startPurchase(sku, PurchaseCallback(premiumDialog, sub, dialog))) {
            PurchaseAnalystics.log(premiumDialog.activity, premiumDialog.name, "failed" + sub)
        }
    }
}
