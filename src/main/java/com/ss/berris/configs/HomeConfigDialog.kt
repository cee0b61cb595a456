/*
 * Shows the home screen's configuration menu as a dialog over a Home, with an animated list of
 * setting entries plus a theme strip, and reports the chosen entry back through onClicked. Each
 * row is drawn as locked unless the user is VIP, locking is switched off, the entry has no config
 * key, or that key is among the stored unlocked items. Tapping a locked row starts the premium
 * flow instead of reporting it. The dismiss listener reports -1 when the dialog closes without a
 * choice; every path that makes a choice clears that listener first, so -1 and a real position are
 * never both delivered.
 */
package com.ss.berris.configs

import android.app.Dialog
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.UnlockWidget4FreeDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.SimpleClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.berries.R
import com.ss.berris.IPremium
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import configs.RemoteConfig
import android.view.animation.DecelerateInterpolator

class HomeConfigDialog(val home: Home, val onClicked: (Int) -> Unit) : Dialog(home, R.style.MGDialog) {


    private val isPremium = home.isVIP
    /**
     * Locking applies only when the remote flag is on and the build branch is not "fut".
     */
    private val lockEnabled = RemoteConfig().getBoolean(RemoteConfig.LOCK_CONFIG_AVAILABLE) && "fut" != Methods.getBranch()
    private val unlockedItems = BerrisPreference(home).unlockedItems

    val settings = listOf(
        HomeConfig(R.drawable.ic_config_wallpaper, R.string.config_wallpaper),
        HomeConfig(R.drawable.ic_config_console_style, R.string.title_config_console, "console"),
        HomeConfig(R.drawable.ic_config_typeface, R.string.title_config_text_appearance, "typeface"),
        HomeConfig(R.drawable.ic_config_results, R.string.title_config_result_view_style, "result"),
        HomeConfig(R.drawable.ic_config_keyboard, R.string.title_config_keyboard_style, "keyboard"),
        HomeConfig(R.drawable.ic_config_color, R.string.color_templates, "color"),
        HomeConfig(R.drawable.ic_settings, R.string.all_settings)
    )

    init {
        setContentView(R.layout.dialog_home_config)

        // The exit entry is appended only when this app is the default home, so it always sits at
        // index settings.size (7), which onItemClick relies on.
        val data = ArrayList<HomeConfig>()
        data.addAll(settings)
        if (LaunchHelper(context).isDefaultHomeSet) {
            data.add(HomeConfig(R.drawable.ic_note_exit, R.string.exit))
        }

        val view = findViewById<RecyclerView>(R.id.recyclerView)
        view.adapter = object : BaseQuickAdapter<HomeConfig, BaseViewHolder>(R.layout.layout_item_home_config_small, data) {
            override fun convert(helper: BaseViewHolder, item: HomeConfig) {
                helper.setVisible(R.id.home_config_locked, false)
                helper.setImageResource(R.id.home_config_icon, item.icon)
                helper.setText(R.id.home_config_label, item.label)
                helper.itemView.tag = helper.adapterPosition
                // Same rule as the click check in onItemClick; the two must stay in step, or a row
                // could look locked but open, or the reverse.
                val free = isPremium || !lockEnabled || item.config.isEmpty() || unlockedItems.contains(item.config)
                helper.setVisible(R.id.home_config_locked, !free)
                helper.addOnClickListener(-1)
                // Each row starts 100dp to the right and fully transparent, then slides in over
                // 240 ms, delayed 50 ms per position, so row 3 starts after 150 ms and the list
                // cascades.
                helper.itemView.translationX = DisplayUtil.dip2px(helper.itemView.context, 100f).toFloat()
                helper.itemView.alpha = 0f

                ViewCompat.animate(helper.itemView).setDuration(240).translationX(0f).alpha(1f).setStartDelay((helper.adapterPosition * 50).toLong()).setInterpolator(DecelerateInterpolator()).start()
            }
        }
        view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        view.addOnItemTouchListener(object : SimpleClickListener() {
            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

            }

            override fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

            }

            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

            }

            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {

                // Clearing the dismiss listener before dismiss() keeps the -1 callback from firing
                // after a real selection or a premium prompt.
                setOnDismissListener {  }
                // Only the exit entry can have this position; it opens the settings screen and
                // asks the user to pick another home app.
                if (position == settings.size) {
                    LaunchHelper(context).goSetting()
                    Toast.makeText(context, R.string.select_another_home_app, Toast.LENGTH_LONG).show()
                } else {
                    val config = data[position]
                    if (!isPremium && lockEnabled && config.config.isNotEmpty() && !unlockedItems.contains(config.config)) {
                        goPremium()
                    } else {
                        onClicked.invoke(position)
                    }
                }
                dismiss()
            }
        })

        // Choosing a theme also closes the dialog without the -1 callback.
        home.displayThemes("config", findViewById(R.id.themeRv)) {
            setOnDismissListener {  }
            dismiss()
        }

        setOnDismissListener {
            onClicked.invoke(-1)
        }
    }

    private fun goPremium() {

        home.goPremium(false, "config") {
            // When the premium flow ends without a purchase or earned points, and the remote flag
            // allows it, the earn-points unlock dialog is offered instead.
            if (it != IPremium.Status.PURCHASED_SINGLE
                    && it != IPremium.Status.PURCHASED_VIP
                    && it != IPremium.Status.EARN_POINTS
                    && RemoteConfig().getBoolean(RemoteConfig.DISPLAY_EARN_POINTS_DIALOG)) {
                UnlockWidget4FreeDialog(home, "config", UnlockWidget4FreeDialog.METHOD_EARN_POINTS).show()
            }
        }
    }
}
