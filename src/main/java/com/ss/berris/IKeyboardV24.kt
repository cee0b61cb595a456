/*
 * A separate interface that only sets the keyboard button colour.
 */
package com.ss.berris

interface IKeyboardV24 {
    fun setKeyboardButtonColor(color: Int)
}
