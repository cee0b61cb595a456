/*
 * Setters that a console keyboard implements. Style, height and vibration are indexes, with the
 * ranges given on each.
 */
package com.ss.berris

interface IKeyboard {
    fun setKeyboardBackground(color: Int)

    fun setKeyboardTextColor(color: Int)

    /** 0 rect, 1 line, 2 none, 3 solid, 4 rounded rect, 5 oval. */
    fun setKeyboardStyle(style: Int)

    fun setKeyboardSoundEffectEnabled(enabled: Boolean)

    /** Index into R.array.keyboard_heights. */
    fun setKeyboardHeight(height: Int)

    /** Index into R.array.keyboard_vibration; 0 is off. */
    fun setKeyboardVibrate(vibrate: Int)

    fun displaySymbols(display: Boolean)
}
