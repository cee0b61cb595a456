/*
 * Ad-gated apply dialog built on AbsWatchAdToApplyDialog. doShow(then) stores the continuation and
 * then either answers at once or lays out the dialog, whose OK button starts the ad load. The
 * three overrides all lead into finish, which answers and then drops the stored callback.
 */
package com.ss.berris.store

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billing.AbsWatchAdToApplyDialog
import com.ss.berries.R
import com.ss.common.WrapImageLoader
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.AdsManager
import indi.shinado.piping.bridge.IConfigBridge

/**
 * Shows the item and applies it after an ad: APPLIED when watched (or premium), NONE when closed.
 * Without an ad the answer is AD_DISABLED, or NONE after doNotApply4Free.
 */
class WatchAdToApplyDialog(
    activity: Activity,
    from: String,
    private val preview: String,
    interstitial: Boolean = false,
    ad: AbsInterstitialAd? = null
) : AbsWatchAdToApplyDialog(activity, from, interstitial, R.style.MGDialog, false, ad) {

    /**
     * Chooses the answer when no ad is shown. While true the answer is AD_DISABLED, which
     * ConsumeThemeHelper treats as permission to apply; after doNotApply4Free it is NONE.
     */
    private var apply4Free = true
    /**
     * Reset to a no-op after each answer, so a second finish, such as cancel after onRewarded,
     * does not call the caller twice.
     */
    private var then: (IConfigBridge.Status) -> Unit = {}

    fun doNotApply4Free(): WatchAdToApplyDialog {
        apply4Free = false
        return this
    }

    /**
     * Premium answers APPLIED without showing anything. A missing rewarded ad goes through
     * onAdFailed(-1), which still dismisses and answers before any layout is set.
     */
    fun doShow(then: (IConfigBridge.Status) -> Unit) {
        this.then = then
        when {
            isPremium() -> then(IConfigBridge.Status.APPLIED)
            AdsManager.getRewardedAd() == null -> onAdFailed(-1)
            else -> doShow()
        }
    }

    override fun doShow() {
        setContentView(R.layout.dialog_free_method)
        setCanceledOnTouchOutside(true)
        val banner = findViewById<ImageView>(R.id.banner)
        // An empty preview skips loading and leaves the banner as the layout sets it.
        if (preview.isNotEmpty() && banner != null) WrapImageLoader.getInstance().displayImage(preview, banner)
        findViewById<TextView>(R.id.free_method_title)?.setText(R.string.watch_ad_to_apply)
        findViewById<TextView>(R.id.free_method_content)?.setText(R.string.item_locked_content)
        findViewById<View>(R.id.btn_ok)?.setOnClickListener { load() }
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener { cancel() }
        show()
    }

    override fun onRewarded() = finish(IConfigBridge.Status.APPLIED)

    override fun cancel() = finish(IConfigBridge.Status.NONE)

    override fun onAdFailed(code: Int) =
        finish(if (apply4Free) IConfigBridge.Status.AD_DISABLED else IConfigBridge.Status.NONE)

    private fun finish(status: IConfigBridge.Status) {
        // Dismisses before calling then, so the dialog is already closing when the caller reacts,
        // for example by opening another screen.
        dismiss()
        then(status)
        then = {}
    }
}
