/*
 * Carries the chosen input method; per IKeyboardV26, 0 means the console's own keyboard.
 */
package com.ss.arison.configs

class InputmethodChangeEvent(val method: Int)
