/*
 * Builds and shows a dialog where non-pro users pick a console widget from a two-column grid, and
 * every user sees a list of widget themes. show() creates the dialog, then either hides the widget
 * grid or fills it through initPluginsRecyclerView, which hands touches to a
 * ConsoleWidgetTouchListener that receives both the dialog and this object. The theme list is
 * filled by Home.displayThemes under the "Widget" key. Closing the dialog posts an interstitial
 * request, except when the user leaves through the more-themes button.
 */
package com.ss.berris.home

import android.app.Dialog
import android.graphics.Rect
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.arison.widgets.ConsoleWidget
import com.ss.arison.widgets.ConsoleWidgetFactory
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.themes.ThemeStore2Fragment
import configs.RemoteConfig
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

class SelectConsoleWidgetV1Dialog(val home: Home) {

    private val mContext: Home = home
    private val configs = InternalConfigs(home)
    /**
     * Read once, when this object is built, so a VIP purchase made while it lives does not change
     * what isFree returns.
     */
    private val isVIP: Boolean = home.isVIP
    private val remoteConfig = RemoteConfig()
    /**
     * The preference getter runs only here; isFree looks for keys of the form widget<id> in what
     * it returned.
     */
    private val unlockedItems = BerrisPreference(home).unlockedItems

    /**
     * One adapter holding every widget from the factory, made at construction and attached to a
     * grid only on show's non-pro path.
     */
    private val adapter = ConsoleWidgetAdapter(R.layout.item_plugin_preview, ConsoleWidgetFactory.getAll())

    fun show() {
        val d = Dialog(mContext, R.style.MGDialog)
        d.setContentView(R.layout.dialog_select_widget)
        d.show()

        // Pro users get no widget grid, so the adapter is never attached for them.
        if (Methods.isPro()) {
            d.findViewById<View>(R.id.layout_plugins).visibility = View.GONE
        } else {
            d.findViewById<View>(R.id.layout_plugins).visibility = View.VISIBLE
            val recyclerView = d.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = GridLayoutManager(mContext, 2)
            initPluginsRecyclerView(recyclerView, d)
        }

        val themeRv = d.findViewById<RecyclerView>(R.id.themeRv)
        mContext.displayThemes("Widget", themeRv, WidgetThemeCallback(d))


        // Every dismissal that still has this listener posts the WIDGET interstitial request on
        // the default EventBus.
        d.setOnDismissListener {
            EventBus.getDefault().post(StartInterstitialEvent(StartInterstitialEvent.From.WIDGET))
        }

        d.findViewById<View>(R.id.btn_more_themes).setOnClickListener {
            // no interstitial when leaving for the theme store
            d.setOnDismissListener {}
            // The empty listener set above must be in place before dismiss() below, or this
            // dismissal would still post the WIDGET event.
            ThemeStore2Fragment.start(mContext)
            d.dismiss()
        }
    }

    /**
     * True for VIP users or when the unlocked set holds "widget" plus the id, e.g. id 3 needs
     * "widget3"; nothing in this class calls it.
     */
    fun isFree(p: ConsoleWidget): Boolean {
        return isVIP || unlockedItems.contains("widget${p.id}")
    }

    private fun initPluginsRecyclerView(pluginsRecyclerView: RecyclerView, d: Dialog? = null) {
        pluginsRecyclerView.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                val spacing: Float = DisplayUtil.dip2px(mContext, 2f).toFloat()
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Each cell gets the full gap above it and half on each side, so row
                    // neighbours end up one full gap apart: if dip2px gives 6 px, top is 6 and
                    // left and right are 3; with 5 px each side truncates to 2, leaving 4 between
                    // cells.
                    outRect.top = spacing.toInt()
                    outRect.left = (spacing / 2).toInt()
                    outRect.right = (spacing / 2).toInt()
                }
            }
        )


        pluginsRecyclerView.addOnItemTouchListener(ConsoleWidgetTouchListener(d, this))
        // The adapter is attached about 100 ms later on the calling thread's looper, so the grid
        // stays empty for that moment after the dialog appears.
        Handler().postDelayed({ pluginsRecyclerView.adapter = adapter }, 100)
    }

    fun goPremium(from: String, then: (Boolean) -> Unit) {
        mContext.goPremium(true, from, PremiumCallback(then))
    }

    fun report(key: String, value: String = "") {
        // Logged under the "Widget" category; value is an empty string when the caller passes
        // none.
        Analystics.report(mContext, "Widget", key, value)
    }

}
