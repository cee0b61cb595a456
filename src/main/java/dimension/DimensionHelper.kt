package dimension

import android.app.Application

/**
 * This flavor needs no setup and keeps its own wallpaper picker.
 */
object DimensionHelper {
    @JvmStatic
    fun onCreate(app: Application) {}

    @JvmStatic
    fun useSystemWallpaper(): Boolean = false
}
