package com.ss.berris.tutorial

import android.app.Activity
import com.ss.common.ads.AbsInterstitialAd

/**
 * The typeface step; an unlocked or premium pick applies without an ad.
 */
class TutorialTextAppearanceDialog(activity: Activity, tutorial: Boolean = true, ad: AbsInterstitialAd)
    : TutorialSelectTypefaceDialog(activity, tutorial, ad) {

    override fun preview() {
        loadAd = !isPremium() && !unlockedItems.contains("typeface")
        super.preview()
    }
}
