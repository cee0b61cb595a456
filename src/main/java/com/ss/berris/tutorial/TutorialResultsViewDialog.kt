/*
 * Lets the user pick one of four result-view styles from a grid of preview images, with the index
 * into that list as the saved value. Each preview posts a ResultStyleChangeEvent for the current
 * selection, and clear posts the style that was stored when the dialog was built. Applying is
 * gated: if "result" is among the unlocked items, click applies at once, otherwise it calls
 * load(). Applying saves the selection, dismisses the dialog and calls then(true).
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.view.View

import com.ss.arison.result.horizontal.ResultStyleChangeEvent
import com.ss.berries.R
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

class TutorialResultsViewDialog(activity: Activity, tutorial: Boolean = true,
                                ad: AbsInterstitialAd)
    : BaseRvTutorialDialog(activity, TutorialLog.TAG + "_RS", true, tutorial, true, ad) {

    override fun getData(): List<Int> {
        return listOf(
                R.drawable.results_1,
                R.drawable.results_2,
                R.drawable.results_3,
                R.drawable.results_4
        )
    }

    override fun getSubtitles(): Int {
        return R.array.tutorial_5
    }

    /**
     * Posts mResultView, the style read from configs at construction, whatever is selected; unlike
     * the console dialog there is no early return for an unchanged selection.
     */
    override fun clear() {
        EventBus.getDefault().post(ResultStyleChangeEvent(mResultView))
    }

    /**
     * Read once when the dialog is built, so an unlock recorded while the dialog is open is not
     * seen by click or preview.
     */
    private val isUnlocked = BerrisPreference(activity).getUnlockedItems().contains("result")
    private var mResultView: Int = getConfigs().getResultView()

    override fun click() {
        if (isUnlocked) onRewarded() else load()
    }

    override fun onRewarded() {
        super.onRewarded()
        getConfigs().setResultView(getSelection())
        dismiss()
        then(true)
    }

    /**
     * The ad prompt is typed into the button only when the user is neither premium nor has
     * "result" unlocked; the style event is posted either way.
     */
    override fun preview() {
        if (!isPremium() && !isUnlocked) {
            val view = findViewById<CodingTextView>(R.id.button_ctv)
            view?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        }
        EventBus.getDefault().post(ResultStyleChangeEvent(getSelection()))
    }


    override fun getIndex(): Int {
        return 5
    }

    override fun getGridSize(): Int {
        return 4
    }

    override fun doShow() {
        super.doShow()
        // In tutorial mode the subtitle view is hidden after the base dialog has shown.
        if (tutorial)
            findViewById<View>(R.id.tutorial_subtitle)?.visibility = View.GONE
    }
}
