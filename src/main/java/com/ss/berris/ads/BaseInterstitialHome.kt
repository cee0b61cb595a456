/*
 * Base Home activity that runs interstitials through AdsManager. A caller either shows one at once
 * with displayAd or queues one with showAdOnResume. onResume also loads a fresh mInterstitialAd
 * and plays a resume ad once enteringArisSecondPage was set. adDisplaying covers the time an ad is
 * on screen, so a second request in that time gets BLOCKED.
 */
package com.ss.berris.ads

import android.widget.Toast
import com.ss.arison.configs.ThemeAppliedEvent
import com.ss.berries.R
import com.ss.berris.analystics.Analystics
import com.ss.berris.home.BaseHome
import com.ss.berris.impl.Methods
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.AdsManager

/**
 * Home's interstitials: shown on request, on the resume after a second page, or once on the next
 * resume. VIPs and ad-blocked users see none.
 */
abstract class BaseInterstitialHome : BaseHome() {

    /**
     * BLOCKED means no ad was tried: VIP, ad-blocked, or one already on screen. FAILED means
     * loading or showing went wrong.
     */
    enum class Status { SUCCEED, BLOCKED, FAILED }

    var adDisplaying = false
        private set
    /**
     * While true, a queued callback still runs on resume but without its ad, and the resume ad is
     * skipped.
     */
    var shouldBlockAdOnResume = false
    var enteringArisSecondPage = false
    /**
     * Only one request waits: a second showAdOnResume before the resume replaces the first, and
     * the first callback then never runs.
     */
    private var adOnResume: Pair<Int, () -> Unit>? = null

    abstract fun isAdBlocked(): Boolean

    abstract fun isConfigurable(): Boolean

    fun report(event: String) {
        Analystics.report(this, event)
    }

    fun onThemeApplied(event: ThemeAppliedEvent) {
        report("theme_applied")
        Toast.makeText(this, R.string.config_applied, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Dialogs show mInterstitialAd as it is, so a fresh one is loaded on every return.
        if (!isVIP && !isAdBlocked() && !Methods.isAdsDisabled()) mInterstitialAd.loadAd(null)
        // Both are read and cleared before acting, so each is used on one resume only, and a
        // callback that queues again is kept for the next resume.
        val pending = adOnResume
        val back = enteringArisSecondPage
        adOnResume = null
        enteringArisSecondPage = false
        when {
            pending != null && shouldBlockAdOnResume -> pending.second()
            // The callback runs whatever the status, so the queued action happens even when no ad
            // showed.
            pending != null -> displayAd(pending.first) { pending.second() }
            back && !shouldBlockAdOnResume -> displayAd(AdType.RESUME_ON_ARIS_PAGE)
        }
    }

    /** Shows the ad when the user comes back, then runs cb. */
    fun showAdOnResume(adType: Int, cb: () -> Unit) {
        adOnResume = Pair(adType, cb)
    }

    fun displayAd(adType: Int) {
        displayAd(adType) { }
    }

    /** cb gets SUCCEED once the ad was shown and closed; onAdDisplayed follows. */
    fun displayAd(adType: Int, cb: (Status) -> Unit) {
        val ad = if (isVIP || isAdBlocked() || adDisplaying) null else AdsManager.getInterstitialAd(this, AdType.typeToId(this, adType))
        if (ad == null) {
            cb(Status.BLOCKED)
            return
        }
        log("displayAd: $adType")
        ad.loadAd(object : AbsInterstitialAd.AbsInterstitialAdListener {
            override fun onInterstitialAdLoaded(ad: AbsInterstitialAd) {
                val shown = ad.show(object : AbsInterstitialAd.AbsInterstitialEventListener {
                    override fun onInterstitialAdShow(ad: AbsInterstitialAd) {
                        adDisplaying = true
                    }

                    override fun onInterstitialAdClicked(ad: AbsInterstitialAd) {
                        report("ad_click_$adType")
                    }

                    // Cleared before cb, so cb may already ask for another ad.
                    override fun onInterstitialAdClosed() {
                        adDisplaying = false
                        cb(Status.SUCCEED)
                        onAdDisplayed()
                    }
                })
                // Any show result other than SHOW_SUCCEED is reported as FAILED right away.
                if (shown != AbsInterstitialAd.SHOW_SUCCEED) cb(Status.FAILED)
            }

            override fun onInterstitialAdError(msg: String) {
                log("ad error: $msg")
                cb(Status.FAILED)
            }
        })
    }

    fun showGoPremiumAfterAds() {
        goPremium(false, "after_ads") { }
    }

    open fun onAdDisplayed() {
        report("ad_displayed")
    }
}
