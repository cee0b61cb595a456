package com.ss.common.ads

import android.content.Context

interface AbsInterstitialAd {

    fun init(context: Context, id: String)

    fun setLoadAdListener(listener: AbsInterstitialAdListener?)

    fun loadAd(listener: AbsInterstitialAdListener?)

    /**
     * Returns SHOW_SUCCEED when showing was requested, SHOW_NOT_READY otherwise.
     */
    fun show(listener: AbsInterstitialEventListener?): Int

    fun destroy()

    fun isAdReady(): Boolean

    interface AbsInterstitialAdListener {
        fun onInterstitialAdLoaded(ad: AbsInterstitialAd)

        fun onInterstitialAdError(msg: String)
    }

    interface AbsInterstitialEventListener {
        fun onInterstitialAdShow(ad: AbsInterstitialAd)

        fun onInterstitialAdClicked(ad: AbsInterstitialAd)

        fun onInterstitialAdClosed()
    }

    companion object {
        const val SHOW_SUCCEED = 0
        const val SHOW_NOT_READY = 1
    }
}
