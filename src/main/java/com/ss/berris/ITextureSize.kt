/*
 * A single text size setter for implementers that can resize their text.
 */
package com.ss.berris

interface ITextureSize {
    /** In sp. */
    fun setTextSize(size: Int)
}
