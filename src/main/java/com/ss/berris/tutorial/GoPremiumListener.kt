/*
 * Opens nothing itself. It posts a StartInterstitialEvent on the default EventBus with the widget
 * source and the go-premium ad type, and a subscriber to that bus reacts.
 */
package com.ss.berris.tutorial

import com.ss.berris.StartInterstitialEvent
import com.ss.berris.ads.AdType
import com.ss.berris.configs.ConfigAdapter
import org.greenrobot.eventbus.EventBus

/**
 * Asks Home for the go-premium prompt (it follows an interstitial).
 */
class GoPremiumListener : ConfigAdapter.IGoPremium {
    override fun goPremium() {
        EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.WIDGET, true, AdType.GO_PREMIUM_DIALOG))
    }
}
