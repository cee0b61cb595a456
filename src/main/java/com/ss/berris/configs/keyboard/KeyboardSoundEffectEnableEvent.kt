/*
 * Immutable message carrying one flag, enabled, fixed when constructed.
 */
package com.ss.berris.configs.keyboard

class KeyboardSoundEffectEnableEvent(val enabled: Boolean)
