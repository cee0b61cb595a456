package com.ss.common.ads

import android.app.Activity
import android.content.Context
import com.ss.berris.impl.Methods
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import galvinex.com.news.ads.unityAds.UnityInterstitialAd

object AdsManager {

    /**
     * Null when ads are disabled for this build.
     */
    @JvmStatic
    fun getRewardedAd(): RewardedAd? = if (Methods.isAdsDisabled()) null else RewardedAd()

    /**
     * A new interstitial for the ad unit id; null when ads are disabled.
     */
    @JvmStatic
    fun getInterstitialAd(context: Context, id: String): AbsInterstitialAd? =
            if (Methods.isAdsDisabled()) null else UnityInterstitialAd().apply { init(context, id) }

    /**
     * A rewarded video on Unity Ads: load, then show once it has loaded. Error codes are the
     * ordinals of Unity's error enums.
     */
    class RewardedAd {
        private var host: Activity? = null
        private var placement = ""
        private var callback: RewardedAdListener? = null

        fun load(activity: Activity, adUnitId: String, listener: RewardedAdListener) {
            host = activity
            placement = adUnitId
            callback = listener
            UnityAds.load(adUnitId, object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String?) {
                    listener.onRewardedVideoAdLoaded()
                }

                override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                    listener.onRewardedVideoAdFailedToLoad(error?.ordinal ?: -1)
                }
            })
        }

        fun show() {
            val activity = host ?: return
            val listener = callback ?: return
            UnityAds.show(activity, placement, object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                    listener.onRewardedVideoAdFailedToLoad(error?.ordinal ?: -1)
                }

                override fun onUnityAdsShowStart(placementId: String?) {
                    listener.onRewardedVideoAdOpened()
                    listener.onRewardedVideoStarted()
                }

                override fun onUnityAdsShowClick(placementId: String?) {
                    listener.onRewardedVideoAdLeftApplication()
                }

                override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        listener.onRewardedVideoCompleted()
                        listener.onRewarded(1)
                    }
                    listener.onRewardedVideoAdClosed()
                }
            })
        }
    }
}
