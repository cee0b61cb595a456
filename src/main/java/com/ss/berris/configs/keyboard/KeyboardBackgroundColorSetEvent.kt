/*
 * Immutable message with a single int, value, and nothing else.
 */
package com.ss.berris.configs.keyboard

class KeyboardBackgroundColorSetEvent(val value: Int)
