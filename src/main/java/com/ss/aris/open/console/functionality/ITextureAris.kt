/*
 * Adds per-part colours to ITexture; ConfigUtils.getBundle writes one default per ColorType and
 * falls back to the base colour.
 */
package com.ss.aris.open.console.functionality

import com.ss.berris.ITexture

/**
 * A console whose text parts have their own colours. The type names are also stored as keys.
 */
interface ITextureAris : ITexture {

    enum class ColorType { BASE, THEME, PIPE, APP, CONTACT, TERMINAL_BAR, TERMINAL_BACKGROUND }

    fun setTextColor(type: ColorType, color: Int)
}
