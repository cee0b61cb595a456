package com.ss.berris.tutorial

import android.app.Activity
import com.ss.berris.home.Home
import com.ss.common.ads.AbsInterstitialAd

/**
 * The colour step opens Home's colour-template picker.
 */
class TutorialSelectColorDialog(private val activity: Activity, private val tutorial: Boolean = true, ad: AbsInterstitialAd) {

    fun show(skipAll: Boolean) {
        (activity as? Home)?.selectColorTemplate(if (tutorial) TutorialLog.TAG else "config")
    }
}
