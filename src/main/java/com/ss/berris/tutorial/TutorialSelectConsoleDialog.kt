/*
 * Offers six console styles as preview images, with the grid position serving as the stored
 * console style. Each preview posts a ConsoleStyleChangeEvent for the selection, and clear posts
 * the style captured at construction so an abandoned choice is undone. If "console" is unlocked,
 * click goes straight to onRewarded, otherwise it calls load(). onRewarded then runs apply, which
 * saves the selection, dismisses and calls then(true).
 */
package com.ss.berris.tutorial

import android.app.Activity

import com.ss.arison.configs.ConsoleStyleChangeEvent
import com.ss.berries.R
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

class TutorialSelectConsoleDialog(activity: Activity, tutorial: Boolean = true,
                                  ad: AbsInterstitialAd)
    : BaseRvTutorialDialog(activity, TutorialLog.TAG + "_CS", false, tutorial, true, ad) {

    private val isUnlocked = BerrisPreference(activity).getUnlockedItems().contains("console")

    override fun getData(): List<Int> {
        return listOf(
                R.drawable.preview_console_classic,
                R.drawable.preview_console_terminal,
                R.drawable.preview_console_none,
                R.drawable.preview_console_window,
                R.drawable.preview_console_frame1,
                R.drawable.preview_console_frame2
        )
    }

    override fun getSubtitles(): Int {
        return R.array.tutorial_2
    }

    /**
     * Style stored in configs when the dialog was created, used by clear to restore it.
     */
    private var original = getConfigs().getConsoleStyle()

    override fun click() {
        if (isUnlocked)
            onRewarded()
        else
            load()
    }

    override fun clear() {
        // Nothing is posted when no item is selected (-1) or the selection equals original; for
        // example, original 2 and selection 2 posts no event.
        if (getSelection() == -1 || getSelection() == original) return
        EventBus.getDefault().post(ConsoleStyleChangeEvent(original))
    }

    override fun onRewarded() {
        super.onRewarded()
        apply()
    }

    /**
     * The ad prompt depends only on premium status and the "console" unlock, not on which style is
     * selected.
     */
    override fun preview() {
        val view = findViewById<CodingTextView>(R.id.button_ctv)
        if (!isPremium() && !isUnlocked) {
            view?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        }
        EventBus.getDefault().post(ConsoleStyleChangeEvent(getSelection()))
    }

    private fun apply() {
        getConfigs().setConsoleStyle(getSelection())
        dismiss()
        then(true)
    }

    override fun getIndex(): Int {
        return 2
    }

    override fun getGridSize(): Int {
        return 2
    }

}
