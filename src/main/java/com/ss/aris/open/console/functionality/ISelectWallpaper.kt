/*
 * Lets callers ask an implementer to start wallpaper selection.
 */
package com.ss.aris.open.console.functionality

interface ISelectWallpaper {
    fun selectWallpaper()
}
