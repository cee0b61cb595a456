/*
 * A separate interface that only switches the input method.
 */
package com.ss.berris

interface IKeyboardV26 {
    /** 0 is the console's own keyboard, any other value the system input method. */
    fun setInputMethod(method: Int)
}
