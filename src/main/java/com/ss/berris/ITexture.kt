/*
 * A single text colour setter, which ITextureAris extends with per-part colours.
 */
package com.ss.berris

interface ITexture {
    fun setTextColor(color: Int)
}
