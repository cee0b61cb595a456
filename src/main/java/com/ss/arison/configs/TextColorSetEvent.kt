/*
 * Carries a colour int together with the ColorType it applies to.
 */
package com.ss.arison.configs

import com.ss.aris.open.console.functionality.ITextureAris

class TextColorSetEvent(val type: ITextureAris.ColorType, val value: Int)
