/*
 * Wraps one Dialog, plain or bottom sheet, and plays an ad before calling onRewarded, which
 * subclasses override to apply their item. load prefers a ready interstitial when useInterstitial
 * is set, and otherwise loads a rewarded video and shows it as soon as it has loaded. Every ad
 * failure ends in onAdFailed, which shows the error code in a toast.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berris.ads.AdType
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.AdsManager
import com.ss.common.ads.RewardedAdListener
import configs.RemoteConfig

/**
 * A dialog whose item is applied once an ad was watched: the interstitial when asked for and ready,
 * else a rewarded video. Cancelling (back, outside touch) calls cancel().
 */
open class AbsWatchAdToApplyDialog(
    protected val activity: Activity,
    val from: String,
    private val useInterstitial: Boolean,
    themeResId: Int,
    useBottomSheet: Boolean,
    private val ad: AbsInterstitialAd?
) {
    private val dialog: Dialog =
        if (useBottomSheet) BottomSheetDialog(activity, themeResId) else Dialog(activity, themeResId)
    val context: Context = activity

    init {
        // Back presses and outside touches reach cancel(), so an override of cancel sees every
        // user cancellation, not only its own calls.
        dialog.setOnCancelListener { cancel() }
    }

    fun setContentView(layoutResID: Int) = dialog.setContentView(layoutResID)

    fun <T : View> findViewById(id: Int): T? = dialog.findViewById(id)

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)

    fun setCanceledOnTouchOutside(cancel: Boolean) = dialog.setCanceledOnTouchOutside(cancel)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    open fun cancel() = dismiss()

    open fun doShow() = show()

    open fun onRewarded() {}

    /**
     * Gets -1 when there is no rewarded ad object, and otherwise the load error code from the ad
     * SDK.
     */
    protected open fun onAdFailed(code: Int) {
        Toast.makeText(context, "Error: $code", Toast.LENGTH_LONG).show()
    }

    fun isPremium(): Boolean = BerrisPreference(context).isPremiumVIP

    fun getRemoteConfig(): RemoteConfig = RemoteConfig()

    open fun load() {
        val interstitial = ad
        // The interstitial grants on close even if it was not watched through; an interstitial
        // that is not ready falls back to the rewarded video.
        if (useInterstitial && interstitial != null && interstitial.isAdReady()) {
            interstitial.show(object : AbsInterstitialAd.AbsInterstitialEventListener {
                override fun onInterstitialAdShow(ad: AbsInterstitialAd) {}
                override fun onInterstitialAdClicked(ad: AbsInterstitialAd) {}
                override fun onInterstitialAdClosed() = this@AbsWatchAdToApplyDialog.onRewarded()
            })
        } else loadRewardVideo()
    }

    fun loadRewardVideo() {
        // Without a rewarded ad object nothing loads or shows, and the failure path runs with -1.
        val rewarded = AdsManager.getRewardedAd() ?: return onAdFailed(-1)
        rewarded.load(activity, AdType.typeToId(context, AdType.REWARDED_VIDEO_PREMIUM), object : RewardedAdListener {
            // Set by onRewarded(amount), then read and cleared on close, so a video grants at most
            // once per reward report and closing it early grants nothing.
            var hasReward = false
            override fun onRewardedVideoAdLoaded() = rewarded.show()
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            override fun onRewardedVideoAdClosed() {
                if (hasReward) {
                    hasReward = false
                    this@AbsWatchAdToApplyDialog.onRewarded()
                }
            }
            override fun onRewarded(amount: Int) {
                hasReward = true
            }
            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) = onAdFailed(errorCode)
            override fun onRewardedVideoCompleted() {}
        })
    }
}
