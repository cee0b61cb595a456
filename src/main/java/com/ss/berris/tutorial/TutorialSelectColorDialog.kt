/*
 * A preview-then-commit colour picker. Tapping a template or moving the picker only posts EventBus
 * colour events, so the console repaints live, and template holds the pending choice. Nothing is
 * written to InternalConfigs until onRewarded runs, which happens at once for premium or unlocked
 * users and after the ad for everyone else. restore posts the stored colours again to undo a
 * preview, and clearing template marks that no preview is pending.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.AbsWatchAdToApplyDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.flask.colorpicker.ColorPickerView
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.arison.configs.TextColorSetEvent
import com.ss.berries.R
import com.ss.berris.ConfigUtils
import com.ss.berris.configs.ColorTemplateFactory
import com.ss.berris.configs.ConfigTemplate
import com.ss.berris.configs.keyboard.KeyboardButtonColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.home.ColorTemplateAdapter
import com.ss.berris.impl.BerrisPreference
import com.ss.common.ads.AbsInterstitialAd
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/**
 * The colour step: a template or the picker previews on the console; done stores it when "color"
 * is unlocked or for premium, else after the ad. Closing with a preview asks to apply or restore.
 */
class TutorialSelectColorDialog(activity: Activity, tutorial: Boolean = true, ad: AbsInterstitialAd?)
    : AbsWatchAdToApplyDialog(activity, TutorialLog.TAG + "_CT", false, R.style.MGDialog_Translucent, false, ad) {

    /**
     * The stored colours are read again in restore, so that method sees what onRewarded last
     * wrote.
     */
    private val configs = InternalConfigs(activity)
    /**
     * Captured when the dialog is built, so a keyboard style changed while it is open does not
     * affect keyText.
     */
    private val keyboardStyle = configs.getKeyboardStyle(KeyboardTheme().keyboardStyle)
    /**
     * Also fixed at construction; unlocking colour while the dialog is open still sends done
     * through the ad.
     */
    private val unlocked = BerrisPreference(activity).unlockedItems.contains("color")
    /**
     * Pending preview; null means there is nothing to commit or restore, which apply, onRewarded
     * and cancel all check.
     */
    private var template: ConfigTemplate? = null

    @Suppress("UNUSED_PARAMETER")
    fun show(skipAll: Boolean) = doShow()

    override fun doShow() {
        setContentView(R.layout.dialog_select_color_template)
        setCanceledOnTouchOutside(true)
        val list = ColorTemplateFactory.getTemplates()
        findViewById<RecyclerView>(R.id.colorRecyclerView)?.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = ColorTemplateAdapter(list, R.layout.layout_item_color)
            addOnItemTouchListener(object : OnItemClickListener() {
                // Each tap replaces the pending template, so only the last preview is committed.
                override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) = preview(list[position])
            })
        }
        // The picker gives one colour, used for all four template slots, so keys, text, theme and
        // result all take it; keyText may still turn the key text white.
        findViewById<ColorPickerView>(R.id.colorPicker)?.addOnColorChangedListener { preview(ConfigTemplate(it, it, it, it)) }
        findViewById<View>(R.id.btn_done)?.setOnClickListener { apply() }
        show()
    }

    /**
     * Done with no preview just closes. Premium or unlocked commits at once; otherwise load starts
     * the ad and the commit waits for onRewarded.
     */
    private fun apply() = when {
        template == null -> dismiss()
        isPremium() || unlocked -> onRewarded()
        else -> load()
    }

    override fun onRewarded() {
        // With no preview pending, a reward writes nothing.
        val t = template ?: return
        configs.setKeyboardButtonColor(t.keyboard)
        // Key text goes through keyText, the same value preview posted, so the stored colours
        // match what was shown.
        configs.setKeyboardTextColor(keyText(t.keyboard))
        configs.setTextColor(ColorType.BASE, t.text)
        configs.setTextColor(ColorType.THEME, t.theme)
        configs.setTextColor(ColorType.PIPE, t.result)
        // Cleared so that a later cancel finds nothing pending and does not prompt.
        template = null
        dismiss()
    }

    override fun cancel() {
        // With nothing previewed there is nothing to undo, so the call returns without prompting.
        if (template == null) return
        // No, and backing out of the prompt, both restore the stored colours. Yes goes through
        // apply, so users without premium still see the ad.
        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.apply_color)
                .setMessage(R.string.apply_color_content)
                .setPositiveButton(R.string.yes) { _, _ -> apply() }
                .setNegativeButton(R.string.no) { _, _ -> restore() }
                .setOnCancelListener { restore() }
                .show()
    }

    /** Solid keys (style 3) keep white text on the template's colour. */
    private fun keyText(color: Int) = if (keyboardStyle == 3) Color.WHITE else color

    /**
     * Only remembers and broadcasts; the stored configuration is untouched until onRewarded.
     */
    private fun preview(t: ConfigTemplate) {
        template = t
        post(t.keyboard, keyText(t.keyboard), t.text, t.theme, t.result)
    }

    private fun restore() {
        template = null
        val theme = SingleTheme()
        // Each colour comes from the last stored value, or from the KeyboardTheme, ConfigUtils and
        // SingleTheme defaults when none was ever stored.
        post(configs.getKeyboardButtonColor(KeyboardTheme().keyboardButtonColor),
                configs.getKeyboardTextColor(ConfigUtils.DEFAULT_KEYBOARD_TEXT_COLOR),
                configs.getTextColor(ColorType.BASE, theme.colorBase),
                configs.getTextColor(ColorType.THEME, theme.colorTheme),
                configs.getTextColor(ColorType.PIPE, theme.colorPipe))
    }

    private fun post(button: Int, keyText: Int, base: Int, theme: Int, pipe: Int) {
        // One event each for the keyboard button, the key text and the three console colour types,
        // always posted in this order on the default bus.
        val bus = EventBus.getDefault()
        bus.post(KeyboardButtonColorSetEvent(button))
        bus.post(KeyboardTextColorSetEvent(keyText))
        bus.post(TextColorSetEvent(ColorType.BASE, base))
        bus.post(TextColorSetEvent(ColorType.THEME, theme))
        bus.post(TextColorSetEvent(ColorType.PIPE, pipe))
    }
}
