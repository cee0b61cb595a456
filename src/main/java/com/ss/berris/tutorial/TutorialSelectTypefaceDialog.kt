/*
 * Shows eleven font previews and maps each grid position to a font file name in values by index.
 * preview posts a TerminalFontChangeEvent for the selected file, and clear posts the SingleTheme
 * typeface. Applying saves the chosen file, posts a RestartInitTextEvent with the theme's init
 * text and dismisses the dialog. It then calls then(true) one second later. click chooses between
 * load() and direct apply through loadAd, which is open to subclasses as a protected property.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.os.Handler

import com.ss.aris.SingleTheme
import com.ss.arison.RestartInitTextEvent
import com.ss.arison.configs.TerminalFontChangeEvent
import com.ss.berries.R
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

open class TutorialSelectTypefaceDialog(activity: Activity, tutorial: Boolean = true,
                                        ad: AbsInterstitialAd)
    : BaseRvTutorialDialog(activity, TutorialLog.TAG + "_TTF", true, tutorial, true, ad) {

    override fun getData(): List<Int> {
        return listOf(
                R.drawable.font_consolas,
                R.drawable.font_digital,
                R.drawable.font_future,
                R.drawable.font_future2,
                R.drawable.font_future3,
                R.drawable.font_future4,
                R.drawable.font_ubuntu,
                R.drawable.font_beb,
                R.drawable.font_expressway,
                R.drawable.font_word,
                R.drawable.font_playfair
        )
    }

    override fun getSubtitles(): Int {
        return R.array.tutorial_4
    }

    /**
     * Snapshot of unlocked items taken at construction; preview checks it for "typeface".
     */
    protected val unlockedItems = BerrisPreference(activity).getUnlockedItems()
    protected var loadAd: Boolean = true
    /**
     * Must stay in the same order and length as getData, because values[getSelection()] picks the
     * file for the tapped preview; for example, position 6 gives "ubuntu.ttf".
     */
    val values = arrayOf("Consolas.ttf",
            "digital.ttf",
            "future.ttf",
            "future2.ttf",
            "future3.ttf",
            "future4.ttf",
            "ubuntu.ttf",
            "beb.ttf",
            "expressway.ttf",
            "word.ttf",
            "playfair.ttf"
    )

    override fun clear() {
        EventBus.getDefault().post(TerminalFontChangeEvent(SingleTheme().getTypeface()))
    }

    override fun click() {
        // loadAd starts true, and preview sets it to true again for users who are not premium and
        // lack the unlock, so in this class click always reaches load().
        if (loadAd) {
            load()
        } else {
            onRewarded()
        }
    }

    override fun preview() {
        val view = findViewById<CodingTextView>(R.id.button_ctv)
        if (!isPremium() && !unlockedItems.contains("typeface")) {
            loadAd = true
            view?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        } 
        EventBus.getDefault().post(TerminalFontChangeEvent(values[getSelection()]))
    }

    override fun onRewarded() {
        super.onRewarded()
        // A negative selection means nothing was chosen, so the stored typeface is kept, but the
        // init-text restart and dismiss still happen.
        if (getSelection() >= 0) {
            getConfigs().setTerminalTypeface(values[getSelection()])
        }
        EventBus.getDefault().post(RestartInitTextEvent(SingleTheme().getInitText()))
        dismiss()
        // Handler() binds to the calling thread's looper, and then(true) runs about 1000 ms after
        // dismiss.
        Handler().postDelayed({ then(true) }, 1000)
    }

    override fun getIndex(): Int {
        return 4
    }


    override fun getGridSize(): Int {
        return 3
    }

}
