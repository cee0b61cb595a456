/*
 * Lets the user pick a console widget from nine preview images; drawables and widgets are parallel
 * lists that turn a grid position into a widget id. Each preview posts a
 * ConsoleWidgetIdChangedEvent for the mapped id and records whether that id is usable. clear posts
 * the id stored at construction. click either applies or calls loadRewardVideo, based on that
 * recorded flag. Applying saves the id, dismisses, calls then(true) and may then offer
 * GoPremiumFreeDialog.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.os.Handler

import com.ss.arison.configs.ConsoleWidgetIdChangedEvent
import com.ss.berries.R
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.GoPremiumFreeDialog
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import configs.RemoteConfig

import org.greenrobot.eventbus.EventBus

class TutorialSelectWidgetsDialog(activity: Activity, tutorial: Boolean = true,
                                  ad: AbsInterstitialAd)
    : BaseRvTutorialDialog(activity, TutorialLog.TAG + "_PL", false, tutorial, true, ad) {

    /**
     * Set only by preview for the most recent selection, so click is correct only after preview
     * has run for it.
     */
    private var isUnlocked: Boolean = false
    private val unlockedItems = BerrisPreference(activity).getUnlockedItems()
    private val drawables = arrayListOf(R.drawable.c_widget_coding,
            R.drawable.c_widget_matrix,
            R.drawable.c_widget_map,
            R.drawable.c_widget_notification,
            R.drawable.c_widget_ironman,
            R.drawable.c_widget_ironman2,
            R.drawable.world_map1,
            R.drawable.world_map2,
            R.drawable.world_map4
    )
    /**
     * Widget ids by grid position; ids 1 and 6 are absent. For example, position 2 (c_widget_map)
     * gives id 3.
     */
    private val widgets: ArrayList<Int> = arrayListOf(0, 2, 3, 4, 5, 7, 8, 9, 10)
    private var consoleWidgetId = getConfigs().getConsoleWidgetId()

    override fun getData(): List<Int> {
        return drawables
    }

    override fun clear() {
        EventBus.getDefault().post(ConsoleWidgetIdChangedEvent(consoleWidgetId))
    }

    override fun getSubtitles(): Int {
        return R.array.tutorial_1
    }

    override fun click() {
        if (isUnlocked) {
            onRewarded()
        } else {
            loadRewardVideo()
        }
    }

    override fun onRewarded() {
        super.onRewarded()
        // Once the "please wait" text finishes typing, apply runs after a further 200 ms delay.
        findViewById<CodingTextView>(R.id.button_ctv)
                ?.setTextAutoTyping(context.getString(R.string.please_wait)) {
                    Handler().postDelayed({ apply() }, 200)
                }

    }

    override fun preview() {
        val view = findViewById<CodingTextView>(R.id.button_ctv)
        val intValue = widgets[getSelection()]
        // Unlocks are per widget: id 3 needs "widget3". Premium users always count as unlocked and
        // see the apply label instead of the ad prompt.
        if (!isPremium() && !unlockedItems.contains("widget" + intValue)) {
            isUnlocked = false
            view?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        } else {
            isUnlocked = true
            view?.setTextAutoTyping(context.getString(R.string.apply)) {}
        }

        EventBus.getDefault().post(ConsoleWidgetIdChangedEvent(intValue))
    }

    private fun apply() {
        getConfigs().setConsoleWidgetId(widgets[getSelection()])
        dismiss()
        then(true)

        // The offer appears only for users who are not premium, when the remote flag is on and
        // "free_premium_v2" has been shown fewer times than the remote count. For example, a count
        // of 2 and 1 display shows it, while 2 displays do not.
        if (!isPremium() && getRemoteConfig().getBoolean(RemoteConfig.GO_PREMIUM_FREE_ENABLED_V2)
                && (getConfigs().getDisplayedTime("free_premium_v2")
                        < getRemoteConfig().getInt(RemoteConfig.GO_PREMIUM_FREE_COUNT_V2)))
            GoPremiumFreeDialog(context, "widget").show()
    }

    override fun getIndex(): Int {
        return 1
    }

    override fun getGridSize(): Int {
        return 3
    }

}
