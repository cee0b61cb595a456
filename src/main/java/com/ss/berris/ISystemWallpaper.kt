/*
 * Views a host exposes for wallpaper preview and loading; the loading view may be null.
 */
package com.ss.berris

import android.view.View

interface ISystemWallpaper {
    /** Drawn over the wallpaper; its background previews a wallpaper colour. */
    val wallpaperPreviewView: View

    /** Shown while a wallpaper loads. */
    val loadingWallpaperView: View?
}
