/*
 * Tests the ad layer. The tests cover BerrisApplication storing Unity Ads consent before it
 * initializes, and UnityInterstitialAd loading, showing and timing out against a UnityAds whose
 * loads answer after loadLatencyMs. They also cover the AbsIEAdsAgent waterfall, which parses an
 * id list like ab3:id1;cd:id2, picks agents by key, honours a frequency digit and falls through on
 * load errors. Every listener and fake agent appends to the shared calls list, so each test
 * asserts one ordered trace. Remote settings are written into the remote_config preferences.
 */
package galvinex.com.news.ads

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ss.berries.R
import com.ss.berris.BerrisApplication
import com.ss.common.ads.AbsAdsAgent
import com.ss.common.ads.AbsInterstitialAd
import com.unity3d.ads.UnityAds
import configs.RemoteConfig
import galvinex.com.news.ads.agents.AbsIEAdsAgent
import galvinex.com.news.ads.unityAds.UnityInterstitialAd
import indi.shinado.piping.config.InternalConfigs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test starts with an empty trace.
     */
    private val calls = ArrayList<String>()

    @Before
    fun setUp() {
        // Points RemoteConfig at this test's application, which is new for every test.
        RemoteConfig.appContext = app
    }

    @After
    fun tearDown() {
        // loadLatencyMs is static and would outlive the test, so it is reset even when a test
        // fails midway.
        UnityAds.loadLatencyMs = 0
    }

    /**
     * Runs main-looper tasks due within ms of fake time; 0 runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun remote(vararg kv: Pair<String, String>) =
            app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().apply { kv.forEach { putString(it.first, it.second) } }.commit()

    private val loadListener = object : AbsInterstitialAd.AbsInterstitialAdListener {
        override fun onInterstitialAdLoaded(ad: AbsInterstitialAd) { calls += "loaded" }
        override fun onInterstitialAdError(msg: String) { calls += "error:$msg" }
    }

    /**
     * Every ad built here reports load results to the shared loadListener.
     */
    private fun interstitial(context: Context, id: String) = UnityInterstitialAd().apply {
        init(context, id)
        loadAd(loadListener)
    }

    private fun show(ad: AbsInterstitialAd) = ad.show(object : AbsInterstitialAd.AbsInterstitialEventListener {
        override fun onInterstitialAdShow(ad: AbsInterstitialAd) { calls += "shown" }
        override fun onInterstitialAdClicked(ad: AbsInterstitialAd) { calls += "clicked" }
        override fun onInterstitialAdClosed() { calls += "closed" }
    })

    @Test
    fun appStartCommitsConsentThenInitializesAds() {
        val application = app as BerrisApplication
        // Lets the startup work posted to the main looper run.
        idle()
        assertTrue(application.initiated)
        val consent = app.getSharedPreferences("unity_ads_metadata", Context.MODE_PRIVATE)
        // Both consent keys must be stored as true.
        assertTrue(consent.getBoolean("gdpr.consent", false) && consent.getBoolean("privacy.useroveragelimit", false))
    }

    @Test
    fun unityInterstitialLoadsShowsOnAnActivityAndReportsLoadErrors() {
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = interstitial(activity, "video")
        idle()
        assertEquals(AbsInterstitialAd.SHOW_SUCCEED, show(ad))
        idle()
        // An empty placement id must fail the load with "no placement id" rather than load.
        interstitial(activity, "")
        idle()
        assertEquals(listOf("loaded", "shown", "closed", "error:no placement id"), calls)
    }

    @Test
    fun showOnAContextThatIsNoActivityIsNotReady() {
        idle()
        // Loaded on the Application, which is no Activity.
        val ad = interstitial(app, "video")
        idle()
        assertEquals(AbsInterstitialAd.SHOW_NOT_READY, show(ad))
        idle()
        // A show that is not ready reports neither shown nor closed.
        assertEquals(listOf("loaded"), calls)
    }

    @Test
    fun aLoadThatDoesNotAnswerInTimeTimesOutOnceItsLateAnswerIsDroppedAndTheNextLoadIsAnswered() {
        idle()
        UnityAds.loadLatencyMs = 5000
        // With the manual timeout on, 3000 ms against a 5000 ms load latency must end in a
        // timeout.
        remote("interstitial_manual_timeout" to "true", "interstitial_timeout_ms" to "3000")
        val ad = interstitial(app, "video")
        // At 2999 ms nothing has fired yet; the next millisecond reaches the 3000 ms timeout.
        idle(2999)
        assertEquals(listOf<String>(), calls)
        idle(1)
        assertEquals(listOf("error:time out!"), calls)
        // The load's own answer at 5000 ms is dropped after the timeout, so no "loaded" follows.
        idle(10000)
        assertEquals(listOf("error:time out!"), calls)
        UnityAds.loadLatencyMs = 0
        // The same ad loads again with no latency and is answered.
        ad.loadAd(loadListener)
        idle(10000)
        assertEquals(listOf("error:time out!", "loaded"), calls)

        remote("interstitial_manual_timeout" to "false")
        calls.clear()
        // With the manual timeout off, the load is answered and no timeout error follows even
        // after 10 seconds.
        interstitial(app, "video")
        idle(10000)
        assertEquals(listOf("loaded"), calls)
    }

    /** A fake ad network: records its calls and answers loads with error or a fill. */
    inner class Agent(val key: String, private val error: String? = null) : AbsAdsAgent {
        private var listener: AbsAdsAgent.AdListener? = null
        override fun init(context: Context, ids: String) { calls += "$key:$ids" }
        override fun setAdListener(listener: AbsAdsAgent.AdListener?) { this.listener = listener }
        override fun loadAd() {
            calls += "$key.load"
            // Answers synchronously inside loadAd, so the waterfall's reaction is recorded before
            // loadAd returns.
            if (error == null) listener?.onAdLoaded(this) else listener?.onError(this, error)
        }
        override fun registerViewForInteraction(view: View, position: Int) { calls += "$key.view" }
        /**
         * Returns a bare View, so the ad_title checked in the test must come from the waterfall's
         * own layout.
         */
        override fun display(context: Context, parent: ViewGroup?, position: Int, onImpression: () -> Unit) = View(context)
        override fun unregisterView() {}
        override fun onAdDisplayed() {}
        override fun destroy() {}
    }

    /**
     * Builds an AbsIEAdsAgent over the given agents keyed by key, records its results on calls,
     * then inits it with the id list and loads at once.
     */
    private fun waterfall(ids: String, vararg agents: Agent) = object : AbsIEAdsAgent() {
        private val map = agents.associateBy { it.key }
        override fun getAgents() = map
    }.apply {
        setAdListener(object : AbsAdsAgent.AdListener {
            override fun onError(ad: AbsAdsAgent?, errorMsg: String?) { calls += "error:$errorMsg" }
            override fun onAdLoaded(ad: AbsAdsAgent?) { calls += "loaded" }
            override fun onAdClicked(ad: AbsAdsAgent?) {}
        })
        init(app, ids)
        loadAd()
    }

    /**
     * Bumps the display count of campaign id the given number of times.
     */
    private fun displayed(id: String, times: Int) = repeat(times) { InternalConfigs(app).updateCampaignLastDisplayTime(id) }

    @Test
    fun waterfallPicksTheAgentByKeyAndDisplaysTheFeedAdLayout() {
        // ab3 means agent ab with frequency 3; id1 has count 0, a multiple of 3, so ab is chosen
        // first.
        val w = waterfall("ab3:id1;cd:id2", Agent("ab"), Agent("cd"))
        val v = w.display(app, FrameLayout(app), 0) {}
        assertNotNull(v.findViewById<View>(R.id.ad_title))
        assertEquals(listOf("ab:id1", "ab.load", "loaded", "ab.view"), calls)
    }

    @Test
    fun theFrequencyDigitSkipsAnEntryUnlessTheDisplayedCountIsAMultiple() {
        // A count of 1 is no multiple of 3, so ab is skipped and cd loads.
        displayed("id1", 1)
        waterfall("ab3:id1;cd:id2", Agent("ab"), Agent("cd"))
        // With its only entry skipped, this load reports "no agent" and then "agentisnil".
        waterfall("ab3:id1", Agent("ab"))
        displayed("id1", 2)
        // The count is now 3, a multiple of 3, so ab is used again.
        waterfall("ab3:id1;cd:id2", Agent("ab"), Agent("cd"))
        assertEquals(listOf("cd:id2", "cd.load", "loaded", "error:no agent", "error:agentisnil", "ab:id1", "ab.load", "loaded"), calls)
    }

    @Test
    fun aLoadErrorFallsThroughInOrderAndOnlyTheLastErrorIsReported() {
        // e1 and e2 go unreported; each agent is inited just before its own load, and loading
        // stops at ef's fill.
        waterfall("ab:id1;cd:id2;ef:id3", Agent("ab", "e1"), Agent("cd", "e2"), Agent("ef"))
        assertEquals(listOf("ab:id1", "ab.load", "cd:id2", "cd.load", "ef:id3", "ef.load", "loaded"), calls)
        calls.clear()
        waterfall("ab:id1;cd:id2", Agent("ab", "e1"), Agent("cd", "e2"))
        // A key with no matching agent reports only "agentisnil".
        waterfall("zz:id9", Agent("ab"))
        assertEquals(listOf("ab:id1", "ab.load", "cd:id2", "cd.load", "error:e2", "error:agentisnil"), calls)
        calls.clear()
        displayed("id2", 1)
        // After ab fails, cd3 is skipped because id2 has a count of 1, so the load ends with "no
        // agent" without cd's init.
        waterfall("ab:id1;cd3:id2", Agent("ab", "e1"), Agent("cd"))
        assertEquals(listOf("ab:id1", "ab.load", "error:no agent"), calls)
    }
}
