/*
 * Lets the user choose among six keyboard styles by preview image, with the list position as the
 * style number. Style 3, the solid preview, is paired with white key text, and every other style
 * uses the button colour read from configs when the dialog was built. preview and clear both post
 * a text-colour event followed by a KeyboardStyleSetEvent. preview uses the current selection,
 * while clear uses the style from KeyboardTheme. If "keyboard" is unlocked, click applies
 * directly, otherwise it calls load().
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.graphics.Color

import com.ss.aris.KeyboardTheme
import com.ss.berries.R
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

class TutorialSelectKeyboardDialog(activity: Activity, tutorial: Boolean = true,
                                   ad: AbsInterstitialAd)
    : BaseRvTutorialDialog(activity, TutorialLog.TAG + "_KB", true, tutorial, false, ad) {

    private val isUnlocked = BerrisPreference(activity).getUnlockedItems().contains("keyboard")
    private val keyboardTheme: KeyboardTheme = KeyboardTheme()
    /**
     * Button colour stored in configs, falling back to the KeyboardTheme default; it is used as
     * the text colour for every style except 3.
     */
    private var color: Int = getConfigs().getKeyboardButtonColor(keyboardTheme.getKeyboardButtonColor())

    override fun getData(): List<Int> {
        return listOf(
                R.drawable.preview_keyboard_rect,
                R.drawable.preview_keyboard_line,
                R.drawable.preview_keyboard_none,
                R.drawable.preview_keyboard_solid,
                R.drawable.preview_keyboard_rect2,
                R.drawable.preview_keyboard_oval
        )
    }

    override fun getSubtitles(): Int {
        return R.array.tutorial_6
    }


    override fun clear() {
        // Restores the theme's current style. The colour event comes first, so style 3 gets white
        // text and any other style gets color.
        if (keyboardTheme.getKeyboardStyle() == 3) {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(Color.WHITE))
        } else {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(color))
        }
        EventBus.getDefault().post(KeyboardStyleSetEvent(keyboardTheme.getKeyboardStyle()))
    }

    override fun click() {
        if (isUnlocked)
            onRewarded()
        else
            load()

    }

    override fun onRewarded() {
        super.onRewarded()
        apply()
    }

    override fun preview() {
        val view = findViewById<CodingTextView>(R.id.button_ctv)
        if (!isPremium() && !isUnlocked){
            view?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        }

        // Same colour rule as clear: selection 3 posts white, anything else posts color. For
        // example, selection 5 (oval) posts color, then style 5.
        if (getSelection() == 3) {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(Color.WHITE))
        } else {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(color))
        }
        EventBus.getDefault().post(KeyboardStyleSetEvent(getSelection()))
    }

    /**
     * White text is saved only for style 3; for other styles the stored text colour is left
     * untouched. This path ends with dismiss and makes no then(true) call.
     */
    private fun apply() {
        if (getSelection() == 3) {
            getConfigs().setKeyboardTextColor(Color.WHITE)
        }
        getConfigs().setKeyboardStyle(getSelection())
        dismiss()
    }

    override fun getIndex(): Int {
        return 6
    }

    override fun getGridSize(): Int {
        return 2
    }

}
