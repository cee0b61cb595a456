/*
 * Carries a single int, value, set once when built.
 */
package com.ss.berris.configs.keyboard

class KeyboardStyleSetEvent(val value: Int)
