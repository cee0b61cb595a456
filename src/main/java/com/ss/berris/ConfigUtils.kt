/*
 * Builds the defaults bundle for the console settings screen from SingleTheme, KeyboardTheme and
 * two colour resources. One text colour per ColorType goes under "textColor" plus the enum name,
 * such as "textColorPIPE", and the plain "textColor" key holds the base colour. The keyboard
 * entries take method 0, the console's own keyboard, and the theme's style 0.
 */
package com.ss.berris

import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.ryg.dynamicload.DLPlugin
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.berries.R

/**
 * The console's default look, handed to the settings screen, which shows it for every value not
 * stored yet.
 */
class ConfigUtils {

    /**
     * Carries no data; posting it is the whole signal.
     */
    class IconRefreshEvent

    @Suppress("UNUSED_PARAMETER")
    fun getBundle(context: Context, plugin: DLPlugin, pkg: String): Bundle {
        val theme = SingleTheme()
        val keyboard = KeyboardTheme()
        val b = Bundle()
        // BASE, APP and CONTACT take the base colour through else, and so would any ColorType
        // constant added later.
        for (type in ColorType.values()) {
            b.putInt(EXTRA_TEXT_COLOR + type, when (type) {
                ColorType.THEME -> theme.colorTheme
                ColorType.PIPE -> theme.colorPipe
                ColorType.TERMINAL_BAR -> ContextCompat.getColor(context, R.color.terminal_bar_color)
                ColorType.TERMINAL_BACKGROUND -> ContextCompat.getColor(context, R.color.terminal_console_color)
                else -> theme.colorBase
            })
        }
        // Written apart from the per-type keys, so both the plain key and the suffixed keys are
        // present in the bundle.
        b.putInt(EXTRA_TEXT_COLOR, theme.colorBase)
        b.putInt(EXTRA_TEXT_SIZE, DEFAULT_TEXT_SIZE)
        b.putInt(EXTRA_KEYBOARD_METHOD, 0)
        b.putInt(EXTRA_KEYBOARD_TEXT_COLOR, DEFAULT_KEYBOARD_TEXT_COLOR)
        b.putInt(EXTRA_KEYBOARD_BACKGROUND, 0)
        b.putInt(EXTRA_KEYBOARD_BUTTON_COLOR, keyboard.keyboardButtonColor)
        b.putInt(EXTRA_KEYBOARD_STYLE, keyboard.keyboardStyle)
        return b
    }

    companion object {
        const val EXTRA_TEXT_COLOR = "textColor"
        const val EXTRA_TEXT_SIZE = "textSize"
        const val EXTRA_KEYBOARD_METHOD = "keyboardMethod"
        const val EXTRA_KEYBOARD_TEXT_COLOR = "keyboardTextColor"
        const val EXTRA_KEYBOARD_BACKGROUND = "keyboardBackground"
        const val EXTRA_KEYBOARD_BUTTON_COLOR = "keyboardButtonColor"
        const val EXTRA_KEYBOARD_STYLE = "keyboardStyle"

        private const val DEFAULT_TEXT_SIZE = 14
        const val DEFAULT_KEYBOARD_TEXT_COLOR = -3881788
    }
}
