package dimension

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.view.View
import cn.leancloud.cache.InMemorySetting
import cn.leancloud.core.AVOSCloud
import cn.leancloud.core.AppConfiguration
import com.ss.berries.R
import com.ss.berris.configs.ConfigItem
import com.ss.berris.themes.ThemeStore2Fragment
import java.io.File

object FlavorHelper {
    private const val APP_ID = "berries-app-id"
    private const val APP_KEY = "berries-app-key"

    /**
     * The server is the system property "berries.server", by default the local stand-in. The SDK keeps
     * its caches in the app's cache folder and works off the main thread.
     */
    @JvmStatic
    fun initLeanCloud(app: Application) {
        val dir = File(app.cacheDir, "leancloud").absolutePath
        AppConfiguration.configCacheSettings("$dir/files/", "$dir/data/", "$dir/file/", "$dir/query/", "$dir/command/", "$dir/stats/", InMemorySetting())
        AppConfiguration.config(true, null)
        AVOSCloud.initialize(APP_ID, APP_KEY, System.getProperty("berries.server", "http://127.0.0.1:3000"))
    }

    @JvmStatic
    fun getAPKUrl(context: Context, pkg: String): String = "market://details?id=$pkg"

    /**
     * Play order ids start with "GPA.".
     */
    @JvmStatic
    fun isOrderValid(orderId: String): Boolean = orderId.startsWith("GPA.")

    @JvmStatic
    fun setupVIPDialog(dialog: Dialog) {
        dialog.findViewById<View>(R.id.btn_more)?.setOnClickListener {
            ThemeStore2Fragment.start(dialog.context, dialog.context.packageName)
            dialog.dismiss()
        }
    }

    @JvmStatic
    fun getMoreConfigs(context: Context): Collection<ConfigItem> = emptyList()
}
