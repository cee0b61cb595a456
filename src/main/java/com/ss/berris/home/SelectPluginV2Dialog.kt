/*
 * Shows a dialog with a two-column grid of plugin preview images and lets the user pick one plugin
 * to apply. A tap stores the position in `selection`, rebinds the grid so only that tile shows its
 * boundary and animated tick, and sets the button text depending on premium or unlock state. It
 * also previews the plugin through the `preview` callback with `false`. The apply button either
 * calls `onRewarded()` directly or `load()` from the base dialog. `show(preview, go)` must be used
 * to open it, since it stores both callbacks before `doShow()` reads them.
 */
package com.ss.berris.home

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.AbsWatchAdToApplyDialog
import billing.EarnPointsAnalystics

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

/**
 * `pluginId` is the plugin in use when the dialog opens; `cancel()` brings it back if another one
 * was previewed.
 */
class SelectPluginV2Dialog(
    private val pluginId: Int,
    activity: Activity,
    ad: AbsInterstitialAd
) :
    AbsWatchAdToApplyDialog(
        activity,
        "plugin",
        false,
        R.style.MGDialog,
        false, ad
    ) {

    private val data = PluginFactory.getAll()
    /**
     * Unlocked plugins are stored as keys of the form "plugin" plus the id, e.g. "plugin5".
     */
    private val unlockedItems = BerrisPreference(activity).unlockedItems

    /**
     * -1 means nothing is picked; the apply button stays disabled until a tap sets a real
     * position.
     */
    private var selection = -1

    private val adapter = object :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_tutorial_item, data.map { it.preview }) {
        override fun convert(helper: BaseViewHolder, item: Int) {
            helper.setImageResource(R.id.item_image, item)
            val check = helper.getView<View>(R.id.item_tick)
            // `notifyDataSetChanged()` rebinds every tile, so the previous pick loses its tick and
            // only the new one animates.
            if (selection == helper.adapterPosition) {
                helper.setVisible(R.id.item_boundary, true)

                // The tick is reset to invisible and zero size on each bind, so it grows in with
                // an overshoot over 200 ms.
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

    /**
     * Both callbacks are no-ops until `show(preview, go)` replaces them.
     */
    private var goPremium: () -> Unit = {}
    private var preview: (Int, Boolean) -> Unit = { _, _ -> }
    override fun doShow() {
        EarnPointsAnalystics.log(context, "f_plugin_show")
        setContentView(R.layout.dialog_select_plugin_v2)
        setCanceledOnTouchOutside(false)

        val ctv = findViewById<CodingTextView>(R.id.button_ctv)
        val button = findViewById<View>(R.id.btn_earn_points)
        button?.isEnabled = false
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.layoutManager = GridLayoutManager(context, 2)
        recyclerView?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // If 2 dp converts to 6 px, each tile gets 6 px on top and 3 px per side, so
            // neighbours sit 6 px apart.
            val spacing = DisplayUtil.dip2px(context, 2f)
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
        recyclerView?.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adpt: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val id = data[position].id
                selection = position
                adapter.notifyDataSetChanged()
                // The text is chosen from the same premium or "plugin$id" check that the apply
                // button uses later.
                ctv?.setTextAutoTyping(
                    context.getString(
                        if (isPremium() || unlockedItems.contains("plugin$id")) R.string.apply else R.string.watch_ad_to_apply
                    )
                ) {}
                button?.isEnabled = true
                // `false` marks a passing preview; `true` is passed only when a plugin is really
                // applied or restored.
                preview(id, false)
            }
        })
        findViewById<View>(R.id.btn_earn_points)?.setOnClickListener {
            // Reads the current `selection`, which is valid because the button is enabled only
            // after a tap.
            val id = data[selection].id
            if (isPremium() || unlockedItems.contains("plugin$id")) {
                onRewarded()
            } else {
                load()
            }
        }
        findViewById<View>(R.id.btn_go_premium)?.setOnClickListener {
            goPremium()
            dismiss()
        }
        show()
        // The adapter is attached 100 ms after `show()`, so the grid fills in after the dialog is
        // on screen.
        android.os.Handler().postDelayed({
            recyclerView?.adapter = adapter
        }, 100)
    }

    override fun cancel() {
        // Every branch dismisses and posts the interstitial event. Only when a different plugin
        // was previewed does it first restore `pluginId` with `true`.
        if (selection != -1) {
            if (pluginId != data[selection].id) {
                dismiss()
                preview(pluginId, true)
                EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.PLUGINS))
            } else {
                dismiss()
                EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.PLUGINS))
            }
        } else {
            dismiss()
            EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.PLUGINS))
        }
    }

    fun show(preview: (Int, Boolean) -> Unit, go: () -> Unit) {
        // Callbacks are stored before `doShow()`, because the click listeners it installs call
        // them.
        this.preview = preview
        this.goPremium = go
        doShow()
    }

    override fun onRewarded() {
        // Applies the selected plugin with `true`, then closes without the cancel path's restore.
        preview(data[selection].id, true)
        dismiss()
    }

}
