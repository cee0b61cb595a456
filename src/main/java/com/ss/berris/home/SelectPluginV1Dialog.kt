/*
 * Builds and shows a dialog for choosing a plugin from a three-column grid, with plugins that are
 * not free covered by a lock overlay, plus a list of plugin themes. For non-pro users show() loads
 * every plugin from PluginFactory into pluginsAdapter and routes touches to a PluginTouchListener
 * given the dialog and this object. isFree drives the overlay and is also public. Dismissal posts
 * a PLUGINS interstitial request unless the user left through the more-themes button.
 */
package com.ss.berris.home

import android.app.Dialog
import android.graphics.Rect
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PluginObj
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.themes.ThemeStore2Fragment
import configs.RemoteConfig
import org.greenrobot.eventbus.EventBus

/**
 * slot is kept as a public property and is not read anywhere in this class.
 */
class SelectPluginV1Dialog(val slot: Int, val home: Home) {

    private val mContext: Home = home
    /**
     * Captured once at construction; both the lock overlay and isFree use this value for the life
     * of the object.
     */
    private val isVIP: Boolean = home.isVIP
    private val remoteConfig = RemoteConfig()
    private val unlockedItems = BerrisPreference(home).unlockedItems

    /**
     * Created with no data; initPluginsRecyclerView fills it. Binding calls isFree for each item,
     * so the locked layer shows exactly on plugins that are not free.
     */
    val pluginsAdapter: BaseQuickAdapter<PluginObj, BaseViewHolder> = object: BaseQuickAdapter<PluginObj, BaseViewHolder>(R.layout.item_plugin_preview){
        override fun convert(helper: BaseViewHolder, item: PluginObj) {
            helper.setVisible(R.id.layer_locked, !isFree(item))
            helper.setImageResource(R.id.preview_image, item.preview)
        }
    }

    fun show() {
        val d = Dialog(mContext, R.style.MGDialog)
        d.setContentView(R.layout.dialog_select_plugin)
        d.show()


        // Pro users skip the grid, so pluginsAdapter stays empty and no touch listener is added.
        if (Methods.isPro()) {
            d.findViewById<View>(R.id.layout_plugins).visibility = View.GONE
        } else {
            d.findViewById<View>(R.id.layout_plugins).visibility = View.VISIBLE
            val pluginsRecyclerView = d.findViewById<RecyclerView>(R.id.recyclerView)
            pluginsRecyclerView.layoutManager = GridLayoutManager(mContext, 3)
            initPluginsRecyclerView(pluginsRecyclerView, d)
        }

        val themeRv = d.findViewById<RecyclerView>(R.id.themeRv)
        mContext.displayThemes("PL4", themeRv, PluginThemeCallback(d))

        // Every dismissal that keeps this listener posts the PLUGINS interstitial request on the
        // default EventBus.
        d.setOnDismissListener {
            EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.PLUGINS))
        }


        d.findViewById<View>(R.id.btn_more_themes).setOnClickListener {
            // no interstitial when leaving for the theme store
            d.setOnDismissListener {}
            // The empty listener set above has to be in place before dismiss() below, otherwise
            // leaving for the theme store would still post the PLUGINS event.
            ThemeStore2Fragment.start(mContext)
            d.dismiss()
        }
    }

    fun isFree(p: PluginObj): Boolean {
        // Any one of three conditions is enough; e.g. a non-VIP user with "plugin7" in the
        // unlocked set sees plugin 7 without the lock layer even if it is not marked free.
        return isVIP || p.isFree || unlockedItems.contains("plugin${p.id}")
    }

    private fun initPluginsRecyclerView(pluginsRecyclerView: RecyclerView, d: Dialog? = null) {

        val pluginsItems = PluginFactory.getAll()

        // setNewData replaces whatever the adapter held, so a second show() reloads the full list
        // instead of appending to it.
        pluginsAdapter.setNewData(pluginsItems)
        pluginsRecyclerView.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                val spacing: Float = DisplayUtil.dip2px(mContext, 2f).toFloat()
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.top = spacing.toInt()
                    outRect.left = (spacing / 2).toInt()
                    // Full gap on top and half on each side, so two cells in a row sit one gap
                    // apart; with a 4 px gap that is 4 on top and 2 per side.
                    outRect.right = (spacing / 2).toInt()
                }
            }
        )

        // The listener gets both the dialog and this object, so it has access to isFree, goPremium
        // and report.
        pluginsRecyclerView.addOnItemTouchListener(PluginTouchListener(d, this))
        // The adapter is attached about 100 ms later on the calling thread's looper, so the grid
        // shows nothing for that moment.
        Handler().postDelayed({ pluginsRecyclerView.adapter = pluginsAdapter }, 100)
    }

    fun goPremium(from: String, then: (Boolean) -> Unit) {
        mContext.goPremium(true, from, PremiumCallback(then))
    }

    fun report(key: String, value: String = "") {
        // Logged under the "PL4" category, the same key passed to displayThemes; value defaults to
        // an empty string.
        Analystics.report(mContext, "PL4", key, value)
    }

}
