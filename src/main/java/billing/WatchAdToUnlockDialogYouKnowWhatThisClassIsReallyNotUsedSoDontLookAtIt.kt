/*
 * No interstitial is passed, so load always plays a rewarded video. then runs only after a granted
 * reward, and each doShow replaces the previous then.
 */
package billing

import android.app.Activity
import com.ss.berries.R

/**
 * Plays a rewarded video at once; then runs when it was watched.
 */
class WatchAdToUnlockDialogYouKnowWhatThisClassIsReallyNotUsedSoDontLookAtIt(activity: Activity, from: String)
    : AbsWatchAdToApplyDialog(activity, from, false, R.style.MGDialog, false, null) {

    private var then: () -> Unit = {}

    fun doShow(then: () -> Unit) {
        this.then = then
        load()
    }

    override fun onRewarded() = then()
}
