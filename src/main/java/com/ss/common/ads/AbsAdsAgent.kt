package com.ss.common.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface AbsAdsAgent {

    fun display(context: Context, parent: ViewGroup?, position: Int, onImpression: () -> Unit): View

    fun init(context: Context, ids: String)

    fun setAdListener(listener: AdListener?)

    fun registerViewForInteraction(view: View, position: Int)

    fun unregisterView()

    fun onAdDisplayed()

    fun loadAd()

    fun destroy()

    interface AdListener {
        fun onError(ad: AbsAdsAgent?, errorMsg: String?)

        fun onAdLoaded(ad: AbsAdsAgent?)

        fun onAdClicked(ad: AbsAdsAgent?)
    }
}
