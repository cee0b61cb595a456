/*
 * Immutable message whose only content is the int value.
 */
package com.ss.berris.configs.keyboard

class KeyboardHeightSetEvent(val value: Int)
