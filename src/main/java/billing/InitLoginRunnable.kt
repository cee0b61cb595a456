/*
 * Restores VIP after login only when the dialog has a user and its status is PURCHASED_VIP;
 * otherwise nothing changes.
 */
package billing

import com.ss.berris.IPremium
import com.ss.berris.billings.PremiumChangeEvent
import org.greenrobot.eventbus.EventBus

/**
 * After a login from the dialog: a user whose account holds VIP gets it back here.
 */
class InitLoginRunnable(private val premiumDialog: PremiumDialog) : () -> Unit {
    override fun invoke() {
        if (premiumDialog.user == null || premiumDialog.status != IPremium.Status.PURCHASED_VIP) return
        // Written before the event is posted, so subscribers that read the preference already see
        // VIP.
        premiumDialog.bPref.setPremiumVIP(true)
        EventBus.getDefault().post(PremiumChangeEvent(true))
        premiumDialog.displayVIPDialog()
    }
}
