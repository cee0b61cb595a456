/*
 * Drives Home's interstitial-ad flow through EventBus posts and direct calls, and observes it
 * through analytics events. A FireAnalystics subclass added in setUp captures only events reported
 * with the started Home as context. `start()` fills `controller` and `home` before any capture can
 * happen. The tests cover an ad followed by the premium prompt, an ad deferred until the user
 * returns, a restart held back while an ad shows, and ads blocked for VIP users or by a remote
 * switch.
 */
package com.ss.berris.ads

import android.content.Context
import android.os.Looper
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.StartInterstitialEvent.From
import com.ss.berris.analystics.Analystics
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import configs.FireAnalystics
import configs.RemoteConfig
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InterstitialHomeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<Home>? = null
    private lateinit var home: Home
    /** Analytics events Home reports about itself. */
    private val events = ArrayList<String>()

    @Before
    fun setUp() {
        // RemoteConfig reads its switches through this context, so it must be set before Home
        // starts.
        RemoteConfig.appContext = app
        Analystics.addAnalystics(object : FireAnalystics() {
            override fun logEvent(context: Context?, event: String) {
                // The null check on `controller` keeps the lateinit `home` from being read before
                // `start()` assigns it, which would throw. The identity check drops events
                // reported for the application or for other activities.
                if (controller != null && context === home) events += event
            }
        })
    }

    @After
    fun tearDown() {
        // Null when a test never called `start()`, so nothing is closed then.
        controller?.close()
    }

    private fun start(): Home {
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller!!.get()
        ShadowLooper.idleMainLooper()
        return home
    }

    @Test
    fun startInterstitialEventShowsAnAdThenTheGoPremiumPrompt() {
        start()
        EventBus.getDefault().post(StartInterstitialEvent(From.WIDGET, true, AdType.GO_PREMIUM_DIALOG))
        ShadowLooper.idleMainLooper()
        // The captured list is the failure message, so a missing event shows what arrived instead.
        assertTrue(events.toString(), events.containsAll(listOf("purchase_EPEvent_WIDGET_ad_SUCCEED", "ad_displayed", "purchase_after_ads_display")))
    }

    @Test
    fun showAdOnResumeShowsTheAdWhenTheUserComesBack() {
        start()
        var rated: Boolean? = null
        home.rateUs(true) { rated = it }
        ShadowLooper.idleMainLooper()
        // Still null here: the callback is not invoked while the user stays in Home.
        assertNull(rated)
        // Pausing then resuming stands in for the user leaving and coming back, which is when the
        // pending ad is shown and `rated` becomes true.
        controller!!.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(true, rated)
        assertTrue(events.toString(), events.contains("ad_displayed"))
    }

    @Test
    fun aRestartDuringAnAdWaitsUntilTheAdWasDisplayed() {
        start()
        home.displayAd(AdType.APPLY_THEME)
        val looper = shadowOf(Looper.getMainLooper())
        var steps = 0
        // Steps one queued task at a time, at most 50, so the run stops as soon as an ad is
        // displaying instead of draining the queue past the display.
        while (!home.adDisplaying && steps++ < 50) looper.runOneTask()
        assertTrue(home.adDisplaying)
        // Drains the started-activity queue so the later checks see only what the restart starts.
        while (shadowOf(home).nextStartedActivity != null) Unit

        EventBus.getDefault().post(RestartEvent(RestartEvent.ACTION_APPLY_THEME, "p", "free"))
        // While the ad displays, the restart neither starts an activity nor finishes Home.
        assertNull(shadowOf(home).nextStartedActivity)
        assertFalse(home.isFinishing)

        // Draining the queue completes the ad display, after which the held restart starts an
        // activity carrying the action extra and finishes Home.
        ShadowLooper.idleMainLooper()
        assertEquals(RestartEvent.ACTION_APPLY_THEME, shadowOf(home).nextStartedActivity.getIntExtra("action", 0))
        assertTrue(home.isFinishing)
    }

    @Test
    fun noAdForVipsNorWhenTheRemoteSwitchIsOff() {
        BerrisPreference(app).isPremiumVIP = true
        start()
        var status: BaseInterstitialHome.Status? = null
        home.displayAd(AdType.APPLY_THEME) { status = it }
        EventBus.getDefault().post(StartInterstitialEvent(From.WIDGET, true, AdType.GO_PREMIUM_DIALOG))
        ShadowLooper.idleMainLooper()
        // For a VIP the displayAd callback gets BLOCKED, and the widget event reports BLOCKED with
        // no "ad_displayed".
        assertEquals(BaseInterstitialHome.Status.BLOCKED, status)
        assertEquals(listOf("purchase_EPEvent_WIDGET_ad_BLOCKED"), events.filter { it.startsWith("purchase_") || it == "ad_displayed" })

        BerrisPreference(app).isPremiumVIP = false
        // Turns off the remote switch for THEME; the THEME event then reports nothing, while
        // PLUGINS, which is not switched off, still reports SUCCEED.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("show_gpit_THEME", "false").commit()
        EventBus.getDefault().post(StartInterstitialEvent(From.THEME, true, AdType.APPLY_THEME))
        EventBus.getDefault().post(StartInterstitialEvent(From.PLUGINS))
        ShadowLooper.idleMainLooper()
        // `events` is never cleared, so the earlier BLOCKED entry stays first.
        assertEquals(listOf("purchase_EPEvent_WIDGET_ad_BLOCKED", "purchase_EPEvent_PLUGINS_ad_SUCCEED"),
                events.filter { it.startsWith("purchase_") })
    }
}
