/*
 * Sets Unity Ads consent metadata and then starts the Unity Ads SDK; the caller's callback runs
 * only if initialization succeeds.
 */
package galvinex.com.news.ads

import android.content.Context
import android.util.Log
import com.ss.berris.impl.Methods
import com.ss.common.Logger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import galvinex.com.ads.common.R

object CommonAdSettings {

    fun init(context: Context, then: () -> Unit){

        var id: String = context.getString(R.string.unity3d_game_id)
        // If the resource holds no characters, the fixed fallback id below is used, so initialize
        // always gets a non-empty game id.
        if(id.isEmpty()){
            id = "123456"
        }
        Logger.d("AdSettings", "ad id: $id")

        val metaData = MetaData(context)
        metaData["gdpr.consent"] = true //GDPR is applicable
        metaData["privacy.useroveragelimit"] = true //User has overage consent
        metaData.commit()

        // Test mode follows Methods.isTestVersion(), and the application context is passed, so the
        // SDK does not keep the caller's context.
        UnityAds.initialize(context.applicationContext, id, Methods.isTestVersion(), object: IUnityAdsInitializationListener {
            // On failure the error is only logged and then is never invoked, so callers waiting on
            // it get no signal.
            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                Log.d("AdSettings", "ad init error: $message")
            }

            override fun onInitializationComplete() {
                // The callback runs before the completion log line.
                then()
                Log.d("AdSettings", "ad init completed")
            }
        })
    }

    fun startTesting(context: Context){
    }

}
