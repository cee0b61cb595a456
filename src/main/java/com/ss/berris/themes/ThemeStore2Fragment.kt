/*
 * Runs inside TerminalActivity. start packs pkg, from and isTestServer into the arguments and
 * opens the host, and onViewCreated reads the local Theme2 rows once and shows them in a
 * two-column grid. A tap hands the theme to ConsumeThemeHelper, which may show the ad dialog, and
 * the host activity closes only once the theme was actually applied.
 */
package com.ss.berris.themes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ss.berries.R
import com.ss.berris.configs.ThemeListAdapter
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.StoreReports
import com.ss.berris.terminal.TerminalActivity
import com.ss.common.base.BaseFragment

/**
 * Grid of the stored themes, newest first. Tapping one applies it and closes the store.
 */
class ThemeStore2Fragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The whole view is a bare RecyclerView with no layout file, and onViewCreated casts it
        // back.
        return RecyclerView(inflater.context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing or empty source becomes "store", so every report carries a non-empty source.
        val from = arguments?.getString("from").orEmpty().ifEmpty { "store" }
        StoreReports.report(activity, from, "show")
        // Read once when the view is created, so themes saved later are not shown until the
        // fragment is built again.
        val themes = Select().from(Theme2::class.java).orderBy("lastUpdateTime DESC").execute<Theme2>()
        val rv = view as RecyclerView
        rv.layoutManager = GridLayoutManager(activity, 2)
        rv.adapter = ThemeListAdapter(themes, R.layout.item_theme_list)
        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // Items that are not Theme2 are ignored instead of failing the tap.
                val theme = adapter.getItem(position) as? Theme2 ?: return
                // Premium status is read at tap time, so a purchase made while the grid is open
                // takes effect; free is false, so users without premium go through the ad dialog.
                ConsumeThemeHelper(activity, BerrisPreference(activity).isPremiumVIP).applyTheme(null, theme, from, false) {
                    if (it) activity?.finish()
                }
            }
        })
    }

    companion object {
        fun start(context: Context?, pkg: String = context?.packageName ?: "", from: String = "", isTestServer: Boolean = false) {
            // A null context does nothing; pkg defaults to the context's package name.
            if (context == null) return
            val args = Bundle()
            args.putString("pkg", pkg)
            args.putString("from", from)
            args.putBoolean("isTestServer", isTestServer)
            TerminalActivity.start(context, ThemeStore2Fragment::class.java, args, 0)
        }
    }
}
