/*
 * An event payload where goPremium defaults to false and adType to AdType.GO_PREMIUM_DIALOG, so
 * only from is required.
 */
package com.ss.berris

import com.ss.berris.ads.AdType

/**
 * Asks Home for an interstitial after a dialog closes; goPremium offers premium once the ad was seen.
 */
class StartInterstitialEvent(val from: From, val goPremium: Boolean = false, val adType: Int = AdType.GO_PREMIUM_DIALOG) {

    enum class From { THEME, THEME_NOT_APPLIED, PLUGINS, WIDGET }
}
