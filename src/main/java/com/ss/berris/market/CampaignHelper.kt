package com.ss.berris.market

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.BillingManager
import com.activeandroid.query.Select
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.ads.AdType
import com.ss.berris.analystics.Analystics
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.store.StoreReports
import com.ss.berris.store.WatchAdToApplyDialog
import com.ss.berris.themes.ConsumeThemeHelper
import com.ss.berris.themes.Theme2
import com.ss.common.Logger
import com.ss.common.WrapImageLoader
import configs.RemoteConfig
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

class CampaignHelper(val context: Activity, pref: BerrisPreference? = null, val bundle: Bundle? = null) {

    companion object {
        val LAYOUT_LARGE = 1
        val LAYOUT_MEDIUM = 2
        val LAYOUT_WINDOW = 3
        val LAYOUT_BANNER = 4

        fun displayImage(context: Context, url: String, imageView: ImageView) {
            if (url.startsWith("drawable://")) {
                val resourceId = try {
                    Integer.parseInt(url.replace("drawable://", ""))
                } catch (e: Exception) {
                    context.resources.getIdentifier(url.replace("drawable://", ""),
                            "drawable", context.packageName)
                }
                imageView.setImageResource(resourceId)
            } else {
                WrapImageLoader.getInstance().displayImage(url, imageView)
            }
        }

        /**
         * The analytics label joins source and id, so from "home" with id "7" is reported as
         * "home_7" under "cp3_f".
         */
        fun report(context: Context, id: String, from: String, msg: String) {
            Analystics.report(context, "cp3_f", "${from}_$id", msg)
            log("from: $from, id: $id -> $msg")
        }

        private fun log(msg: String) {
            Logger.d("CampaignHelper", msg)
        }
    }

    val config = InternalConfigs(context)
    /**
     * With no preference passed in, a new BerrisPreference is built on the same activity.
     */
    val bPref: BerrisPreference = pref ?: BerrisPreference(context)
    val remoteConfig = RemoteConfig()

    fun displayThemes(billingManager: BillingManager?, recyclerView: RecyclerView, from: String, reverse: Boolean, then: (Boolean) -> Unit) {
        // Pro users get an extra pro report on top of the regular show report.
        if (Methods.isPro()) {
            StoreReports.reportPro(context, from, "show")
        }
        StoreReports.report(context, from, "show")
        recyclerView.visibility = View.VISIBLE
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        // Rows come newest first by lastUpdateTime, and the reverse flag flips them to oldest
        // first.
        val themes =
            Select().from(Theme2::class.java).orderBy("lastUpdateTime DESC").execute<Theme2>()
        if(reverse){
            themes.reverse()
        }
        val adapter = object : BaseQuickAdapter<Theme2, BaseViewHolder>(
                R.layout.item_theme_fixed_height, themes) {
            override fun convert(helper: BaseViewHolder, item: Theme2) {
                WrapImageLoader.getInstance().displayImage(item.previewUrl, R.drawable.theme_placeholder, helper.getView<ImageView>(R.id.screenshot))
            }
        }
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Each side gets half of the 4dp spacing, so neighbouring items end up 4dp apart.
            val spacing: Float = DisplayUtil.dip2px(context, 4f).toFloat()
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.left = (spacing / 2).toInt()
                outRect.right = (spacing / 2).toInt()
            }
        })
        recyclerView.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The VIP flag from preferences goes to ConsumeThemeHelper, and the caller's
                // callback receives its Boolean result.
                ConsumeThemeHelper(context, bPref.isPremiumVIP).applyTheme(billingManager, adapter.getItem(position) as Theme2, from, false, then)
            }
        })

        Handler().postDelayed({
            // The scroll runs 350 ms after the adapter is set. If the counter for this key returns
            // 23, the target is (23 - 1) % 20 = 2.
            layoutManager.scrollToPositionWithOffset((config.updateCampaignLastDisplayTime("display_campaign_themes") - 1) % 20, 0)
        }, 350)
    }

    private fun watchToApply(url: String) {
        val preview = try {
            // A non-numeric id lands in the catch and yields "", and a missing row yields null,
            // which becomes "" below.
            Select().from(Theme2::class.java).where("sId = ${url.replace("apply://", "").toInt()}").executeSingle<Theme2>()?.preview
        } catch (e: Exception) {
            ""
        }
        WatchAdToApplyDialog(context, "campaign", preview ?: "").doNotApply4Free().doShow {
            if (it == IConfigBridge.Status.APPLIED) {
                applyTheme(url)
            } else{
                // A status other than APPLIED posts a THEME_NOT_APPLIED interstitial event instead
                // of applying.
                EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.THEME_NOT_APPLIED, true, AdType.APPLY_THEME))
            }
        }
    }

    private fun applyTheme(url: String) {
        try {
            val sId = url.replace("apply://", "").toInt()
            val theme = Select().from(Theme2::class.java).where("sId = $sId").executeSingle<Theme2>()
            if (theme != null) {
                // The THEME interstitial event is posted before the theme is applied.
                EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.THEME, true, AdType.APPLY_THEME))
                ApplyThemeHelper.applyTheme(context, theme.configs, theme.preview, sId)
            }
        } catch (e: Exception) {

        }
    }
}
