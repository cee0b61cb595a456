/*
 * Holds one int, value; it has no behaviour beyond carrying it.
 */
package com.ss.berris.configs.keyboard

class KeyboardButtonColorSetEvent(val value: Int)
