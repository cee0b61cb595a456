/*
 * Wraps several ad agents behind one AbsAdsAgent and picks one from an ids string of "key:adId"
 * entries separated by semicolons, tried in order. A subclass supplies the key-to-agent map. The
 * wrapper keeps the chosen key in current and forwards display, load, register and destroy calls
 * to that agent. init must run before the other calls because it creates configs and sets current.
 * When the chosen agent reports an error, the wrapper moves on to the next entry and loads it, and
 * it tells its own listener only once no entries are left.
 */
package galvinex.com.news.ads.agents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ss.common.Logger
import com.ss.common.ads.AbsAdsAgent
import indi.shinado.piping.config.InternalConfigs
import galvinex.com.ads.common.R

abstract class AbsIEAdsAgent : AbsAdsAgent {

    private var listener: AbsAdsAgent.AdListener? = null
    /**
     * Stays empty until an entry is chosen. While it matches no key of getAgents, the forwarding
     * calls do nothing and loadAd reports "agentisnil".
     */
    private var current: String = ""
    private lateinit var configs: InternalConfigs

    abstract fun getAgents(): Map<String, AbsAdsAgent>

    /**
     * The layout is inflated even when no agent is chosen, and then it is returned unregistered.
     * onImpression is not used.
     */
    override fun display(context: Context, parent: ViewGroup?, position: Int, onImpression: () -> Unit): View {
        val ads = getCurrentAgent()
        val v = LayoutInflater.from(context).inflate(R.layout.item_news_feed_ad, parent, false)
        ads?.registerViewForInteraction(v, position)
        return v
    }

    override fun init(context: Context, ids: String) {
        configs = InternalConfigs(context)
        // split always returns at least one element, so an empty ids string reaches the private
        // init as [""] and is logged as a wrong format. Example: "ab3:X;cd:Y" gives ["ab3:X",
        // "cd:Y"].
        val types = ids.split(";")
        if (types.isNotEmpty()) {
            init(context, types, 0)
        }
    }

    private fun init(context: Context, array: List<String>, index: Int) {
        log("init: $array, $index")
        
        // An entry without exactly one colon is logged and dropped. The next entry is not tried
        // and the listener is not told.
        val keyVal = array[index].split(":")
        if (keyVal.size == 2) {
            val key = keyVal[0]
            val adId = keyVal[1]

            if (key.length == 3) {
                // A non-digit third character makes toInt throw. A digit of 0 makes the modulo
                // below divide by zero.
                val frequency = key[2].toString().toInt()

                //the third character of the key sets how often this ad is shown
                val showTime = configs.getDisplayedTime(adId)

                log("check display time: $key, $adId, $frequency, $showTime")

                // With frequency 3, showTime values of 0, 3 and 6 pass and this entry is used,
                // while a value of 4 skips to the next entry.
                if (showTime % frequency != 0) {
                    if (index + 1 < array.size) {
                        log("not ready to display, next")
                        init(context, array, index + 1)
                    } else {
                        log("error, no agent")
                        listener?.onError(this, "no agent")
                    }

                    // If the skipped entry was the last one, current keeps its previous value.
                    return
                }

                // Only the first two characters name the agent, so "ab3" selects the key "ab".
                current = key.substring(0, 2)

            } else {
                current = key
            }

            val agent = getCurrentAgent()
            log("init: $current, $adId, $agent")
            agent?.init(context, adId)

            val currentAgent = getCurrentAgent()
            // Each pass replaces the agent's listener. The captured index is what lets an error
            // move on to the following entry.
            currentAgent?.setAdListener(object : AbsAdsAgent.AdListener {
                override fun onError(ad: AbsAdsAgent?, errorMsg: String?) {
                    log("error[$errorMsg], index: $index")
                    if (index + 1 < array.size) {
                        // Moves current to the next usable entry and loads it at once, because the
                        // caller's loadAd was already spent on the failed agent. When no later entry
                        // is usable, current stays empty and the failed agent is not loaded again.
                        current = ""
                        init(context, array, index + 1)
                        getCurrentAgent()?.loadAd()
                    } else {
                        log("error, $errorMsg")
                        // The last entry has failed, so the error goes outward with the wrapper as
                        // the ad.
                        listener?.onError(this@AbsIEAdsAgent, errorMsg)
                    }
                }

                override fun onAdLoaded(ad: AbsAdsAgent?) {
                    log("onAdLoaded: $current")
                    listener?.onAdLoaded(this@AbsIEAdsAgent)
                }

                override fun onAdClicked(ad: AbsAdsAgent?) {
                    listener?.onAdClicked(this@AbsIEAdsAgent)
                }
            })

        } else {
            log("error, wrong format")
        }


    }

    override fun setAdListener(listener: AbsAdsAgent.AdListener?) {
        this.listener = listener
    }

    override fun registerViewForInteraction(view: View, position: Int) {
        getCurrentAgent()?.registerViewForInteraction(view, position)
    }

    override fun unregisterView() {
        getCurrentAgent()?.unregisterView()
    }

    override fun onAdDisplayed() {
        getCurrentAgent()?.onAdDisplayed()
    }

    /**
     * Only the current agent is loaded. Falling back to later entries happens inside that agent's
     * error callback.
     */
    override fun loadAd() {
        log("loading... $current")
        val agent = getCurrentAgent()
        if (agent == null) {
            this@AbsIEAdsAgent.listener?.onError(this@AbsIEAdsAgent, "agentisnil")
        } else {
            agent.loadAd()
        }
    }

    override fun destroy() {
        getCurrentAgent()?.destroy()
    }


    /**
     * The map is looked up on every call, so getAgents must return the same instances each time. A
     * freshly built map would lose the init and listener set on the earlier agents.
     */
    private fun getCurrentAgent(): AbsAdsAgent? {
        return getAgents()[current]
    }

    private fun log(msg: String) {
        Logger.d("IEAdsAgent", msg)
    }
}
