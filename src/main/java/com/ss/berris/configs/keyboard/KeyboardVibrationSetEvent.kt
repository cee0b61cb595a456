/*
 * Single-int message: value is read by whoever receives it.
 */
package com.ss.berris.configs.keyboard

class KeyboardVibrationSetEvent(val value: Int)
