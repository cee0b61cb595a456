/*
 * Shows a bottom sheet with a themes row and a three-column plugin grid, where tapping a tile
 * previews that plugin with `false` and enables the purchase button. The button starts a monthly
 * subscription or a single in-app purchase, chosen by a remote config flag. On success it applies
 * the chosen plugin with `true` and dismisses. Every dismiss runs the dismiss listener: if a
 * different plugin is selected, `watchAdToUnlock` decides whether it stays or the original
 * `pluginId` is restored. `getPrice()` fills a shared price cache once, and small helpers forward
 * premium checks, upgrades and analytics to `home`.
 */
package com.ss.berris.home

import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.BillingConstants
import billing.BillingManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PluginObj
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.BerrisPreference
import com.ss.views.CodingTextView

import configs.RemoteConfig

import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bridge.IConfigBridge

import org.greenrobot.eventbus.EventBus

/**
 * `pluginId` is the plugin in use when the sheet opens, restored on dismiss when the ad does not
 * apply the new pick.
 */
class SelectPluginV3Dialog(
    val slot: Int,
    val pluginId: Int,
    val home: Home,
    val billingManager: BillingManager
) {

    private val mContext = home
    /**
     * VIP state and unlocked items are read once at construction, so changes while the sheet is
     * open are not seen by `isFree`.
     */
    private val isVIP = home.isVIP()
    private val unlockedItems = BerrisPreference(home).unlockedItems

    private var selection = -1
    /**
     * `hasSubs` picks which SKU the purchase button buys: `SUB_MONTHLY` if true, `INAPP_SINGLE`
     * otherwise.
     */
    private val hasSubs = RemoteConfig().getBoolean(
        home,
        RemoteConfig.HAS_SUBSCRIPTION,
        RemoteConfig.DEFAULT_HAS_SUBSCRIPTION
    )

    val data = PluginFactory.getAll()
    /**
     * Binds `PluginObj` items directly, so a click position maps to `data` and to the adapter by
     * the same index.
     */
    val pluginsAdapter = object :
        BaseQuickAdapter<PluginObj, BaseViewHolder>(R.layout.layout_tutorial_item, data) {
        override fun convert(helper: BaseViewHolder, item: PluginObj) {
            helper.setImageResource(R.id.item_image, item.preview)
            val check = helper.getView<View>(R.id.item_tick)
            // Only the tile at `selection` shows the boundary and a tick that grows in over 200
            // ms. Every other tile hides both on rebind.
            if (selection == helper.adapterPosition) {
                helper.setVisible(R.id.item_boundary, true)

                check.alpha = 0f
                check.scaleX = 0f
                check.scaleY = 0f
                check.visibility = View.VISIBLE
                check.animate()
                    .alpha(1f)
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(200)
                    .setInterpolator(OvershootInterpolator())
                    .start()
            } else {
                helper.setVisible(R.id.item_boundary, false)
                check.visibility = View.GONE
            }
        }
    }

    fun show(preview: (Int, Boolean) -> Unit) {
        // The sheet is built and shown before its listeners and views are set up, and everything
        // after this runs against the shown dialog.
        val dialog = BottomSheetDialog(mContext, R.style.MGDialog_Tutorial)
        dialog.setContentView(R.layout.dialog_select_plugin_v3)
        dialog.show()

        dialog.setOnCancelListener {
        }

        /*theme*/
        mContext.displayThemes(
            "PL4",
            dialog.findViewById(R.id.themeRv)!!
        ) {
            // Picking a theme dismisses the sheet, which also runs the dismiss listener below.
            dialog.dismiss()
        }

        // This runs on every dismiss, including the one after a purchase and the one after a theme
        // pick.
        dialog.setOnDismissListener {
            if (selection != -1) {
                val id = data[selection].id
                if (pluginId != id) {
                    // `preview` gets `true` in both outcomes; only `IConfigBridge.Status.APPLIED`
                    // keeps the new id.
                    mContext.watchAdToUnlock("previewPlugin", "", false) { unlocked ->
                        // without the ad the previously applied plugin comes back
                        if (unlocked == IConfigBridge.Status.APPLIED) preview(id, true) else preview(pluginId, true)
                    }

                } else {
                    // When the original plugin is still selected, no ad is asked for and only the
                    // interstitial event is posted.
                    EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.PLUGINS))
                }
            }
        }

        getPrice()

        val ctv = dialog.findViewById<CodingTextView>(R.id.button_ctv)!!
        ctv.setText(R.string.apply)
        // The handler is bound to the thread that calls `show()`, and the purchase callback posts
        // through it, so preview and dismiss run there.
        val handler = Handler()

        val button = dialog.findViewById<View>(R.id.btn_earn_points)!!
        // Disabled until a tile is tapped, so a purchase always has a selection to apply.
        button.isEnabled = false
        button.setOnClickListener {
            billingManager.startPurchase(
                if (hasSubs) BillingConstants.SUB_MONTHLY else BillingConstants.INAPP_SINGLE,
                object : PurchaseItemCallback {
                    override fun onItemPurchased(sku: String) {
                        handler.post {
                            // The -1 guard means a purchase with nothing selected only dismisses.
                            if (selection != -1) preview(data[selection].id, true)
                            dialog.dismiss()
                        }
                    }
                }
            )
        }

        dialog.findViewById<View>(R.id.layout_plugins)!!.visibility = View.VISIBLE
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = GridLayoutManager(mContext, 3)

        // Loads the same `data` list that the adapter was constructed with.
        pluginsAdapter.setNewData(data)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val spacing = DisplayUtil.dip2px(mContext, 2f)
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.top = spacing
                outRect.left = spacing / 2
                outRect.right = spacing / 2
            }
        })

        recyclerView.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adpt: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val id = data[position].id
                selection = position
                pluginsAdapter.notifyDataSetChanged()
                button.isEnabled = true
                preview(id, false)
            }
        })

        // The adapter is attached 100 ms later, after the decoration and click listener are in
        // place.
        Handler().postDelayed({
            recyclerView.adapter = pluginsAdapter
        }, 100)
    }

    private fun getPrice() {
        // The query runs only while the shared price is empty. A null or empty result leaves it
        // empty, so the next `show()` queries again.
        if (BillingConstants.PRICE_SINGLE.isEmpty()) {
            billingManager.querySkuDetails(listOf(BillingConstants.INAPP_SINGLE), BillingConstants.INAPP) {
                if (!it.isNullOrEmpty()) {
                    BillingConstants.PRICE_SINGLE = it[0].price
                }
            }
        }
    }

    /**
     * For example, a plugin with id 7 counts as free for a non-VIP user if "plugin7" is among the
     * unlocked items.
     */
    internal fun isFree(p: PluginObj) = isVIP || p.isFree() || unlockedItems.contains("plugin${p.id}")

    internal fun goPremium(from: String, then: (Boolean) -> Unit) {
        // The boolean result reaches `then` through `PremiumCallback`.
        mContext.goPremium(true, from, PremiumCallback(then))
    }

    internal fun report(key: String, value: String = "") {
        // Events are reported under "PL4", the same tag passed to `displayThemes`.
        Analystics.report(mContext, "PL4", key, value)
    }
}
