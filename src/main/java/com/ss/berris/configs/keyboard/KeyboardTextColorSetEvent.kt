/*
 * Immutable message holding one int, value, and no logic.
 */
package com.ss.berris.configs.keyboard

class KeyboardTextColorSetEvent(val value: Int)
