package dimension

import android.app.Application
import android.content.pm.PackageManager

/**
 * The wallpaper dimension: a flavour whose manifest sets the meta-data "system_wallpaper" to true
 * picks wallpapers through the system chooser.
 */
object DimensionHelper {
    private var app: Application? = null

    @JvmStatic
    fun onCreate(app: Application) {
        this.app = app
    }

    @JvmStatic
    fun useSystemWallpaper(): Boolean = app?.run {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getBoolean("system_wallpaper")
    } ?: false
}
