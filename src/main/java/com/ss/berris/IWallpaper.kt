/*
 * Exposes the wallpaper ImageView and the default wallpaper as a drawable URI string.
 */
package com.ss.berris

import android.widget.ImageView

interface IWallpaper {
    val wallpaperView: ImageView

    /** "drawable://<resource id>". */
    val defaultWallpaper: String
}
