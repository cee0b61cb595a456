/*
 * Adapts one Unity Ads interstitial placement to the AbsInterstitialAd contract. init stores the
 * context and placement id. loadAd asks the SDK to load and passes the result to the listener
 * given in that call, and it can give up after a remote-configured timeout. show plays the ad only
 * when the stored context is an Activity. The loaded flag links these steps: a successful load
 * sets it, show clears it, and isAdReady reads it. init must run first because both loadAd and
 * show read the lateinit fields.
 */
package galvinex.com.news.ads.unityAds

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.ss.berris.analystics.Analystics
import com.ss.common.Logger
import com.ss.common.ads.AbsInterstitialAd
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import configs.RemoteConfig

class UnityInterstitialAd: AbsInterstitialAd {

    lateinit var context: Context
    lateinit var id: String

    /**
     * Set when a load answers and cleared when the ad is shown.
     */
    private var loaded = false

    /**
     * Both remote values are read once, when the instance is constructed.
     */
    private val USE_TIMEOUT = RemoteConfig().getBoolean(RemoteConfig.INTERSTITIAL_MANUAL_TIMEOUT)
    private val TIMEOUT = RemoteConfig().getInt(RemoteConfig.INTERSTITIAL_TIMEOUT_MS)

    override fun init(context: Context, id: String) {
        this.context = context
        this.id = id
        log("init: $id")
    }

    /**
     * Does nothing. Load results go only to the listener passed to loadAd.
     */
    override fun setLoadAdListener(listener: AbsInterstitialAd.AbsInterstitialAdListener?) {

    }

    override fun loadAd(listener: AbsInterstitialAd.AbsInterstitialAdListener?) {
        log("load ad")

        // Kept for each load: adResponsed is set by either load callback. donotRespond is set once
        // the timeout fires, so a late SDK callback no longer reaches the listener.
        var adResponsed = false
        var donotRespond = false

        val loadListener = object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                if(donotRespond){
                    return
                }
                adResponsed = true
                loaded = true

                log("ad loaded")

                listener?.onInterstitialAdLoaded(this@UnityInterstitialAd)
            }

            // A failed load does not clear loaded, so a flag left over from an earlier successful
            // load stays set.
            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                if(donotRespond){
                    return
                }
                adResponsed = true
                log("ad failed: $message")
                listener?.onInterstitialAdError(message ?: "nil")
            }
        }

        if(USE_TIMEOUT){
            // Handler() binds to the calling thread's Looper, so loadAd needs a thread that has
            // one. Example: with TIMEOUT at 5000, if no callback arrives within 5 s the listener
            // gets "time out!", and a load that finishes later leaves loaded false.
            Handler().postDelayed({
                if (!adResponsed) {
                    log("time out")
                    donotRespond = true
                    Analystics.report(context, "Timeout", "Unity3d")
                    listener?.onInterstitialAdError("time out!")
                }
            }, TIMEOUT.toLong())
        }


        UnityAds.load(id, loadListener)

    }

    override fun show(listener: AbsInterstitialAd.AbsInterstitialEventListener?): Int {
        log("show ad: ${context.javaClass.name}")

        if(context is Activity){
            // Cleared before the show request, whatever the show outcome, so the ad is never
            // reported ready twice for one load.
            loaded = false

            UnityAds.show(context as Activity, id, object : IUnityAdsShowListener {
                // A show failure is only logged. The listener hears nothing, and SHOW_SUCCEED has
                // already been returned.
                override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                    log("show fail")
                }

                override fun onUnityAdsShowStart(placementId: String?) {
                    log("show start")
                    listener?.onInterstitialAdShow(this@UnityInterstitialAd)
                }

                override fun onUnityAdsShowClick(placementId: String?) {
                    log("show click")
                    listener?.onInterstitialAdClicked(this@UnityInterstitialAd)
                }

                override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                    log("show complete")
                    listener?.onInterstitialAdClosed()
                }
            })

            // Returned as soon as show is requested, before the SDK confirms that the ad started.
            return AbsInterstitialAd.SHOW_SUCCEED
        }

        // A context that is not an Activity cannot show the ad, and loaded stays set.
        return AbsInterstitialAd.SHOW_NOT_READY
    }

    override fun destroy() {
    }

    /**
     * True once the SDK is initialized and a load answered that no show has used yet.
     */
    override fun isAdReady(): Boolean {
        return UnityAds.isInitialized() && loaded
    }

    private fun log(msg: String){
        Logger.d("UnityInt", msg)
    }
}
