package configs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Remote settings: the defaults shipped in assets/remote_config_defaults.json, cached in
 * SharedPreferences by init(); a cached value wins over the default.
 */
class RemoteConfig {

    fun init() {
        val ctx = context() ?: return
        val editor = prefs(ctx).edit()
        defaults(ctx).let { d -> d.keys().forEach { editor.putString(it, d.getString(it)) } }
        editor.apply()
    }

    private fun value(key: String, ctx: Context? = context()): String? {
        ctx ?: return null
        return prefs(ctx).getString(key, null) ?: defaults(ctx).opt(key)?.toString()
    }

    fun getBoolean(key: String): Boolean = value(key)?.toBoolean() ?: false

    fun getBoolean(context: Context, key: String, def: Boolean): Boolean = value(key, context)?.toBoolean() ?: def

    fun getInt(key: String): Int = value(key)?.toIntOrNull() ?: 0

    fun getInt(context: Context, key: String, def: Int): Int = value(key, context)?.toIntOrNull() ?: def

    fun getString(key: String): String = value(key) ?: ""

    companion object {
        const val AD_ENABLED_HOME_CONFIG = "ad_enabled_home_config"
        const val AD_FAIL_TO_UPDATE_URL = "ad_fail_to_update_url"
        const val ALARM_GAP_HOUR = "alarm_gap_hour"
        const val ALARM_THEME_IDS = "alarm_theme_ids"
        const val CHECK_THEMES_TIME_MIN = "check_themes_time_min"
        const val DISABLE_LOGIN_GO_VIP = "disable_login_go_vip"
        const val DISPLAY_COUNT_DOWN = "display_count_down"
        const val DISPLAY_EARN_POINTS_DIALOG = "display_earn_points_dialog"
        const val DISPLAY_ORIGINAL_PRICE = "display_original_price"
        const val DISPLAY_SET_DEFAULT_HOME_DIALOG = "display_set_default_home_dialog"
        const val GET_REWARD_ON_ADS_DISPLAYED = "get_reward_on_ads_displayed"
        const val GO_PREMIUM_FREE_COUNT = "go_premium_free_count"
        const val GO_PREMIUM_FREE_COUNT_V2 = "go_premium_free_count_v2"
        const val GO_PREMIUM_FREE_ENABLED = "go_premium_free_enabled"
        const val GO_PREMIUM_FREE_ENABLED_V2 = "go_premium_free_enabled_v2"
        const val HAS_PAID_THEMES = "has_paid_themes"
        const val HAS_SUBSCRIPTION = "has_subscription"
        const val INTERSTITIAL_MANUAL_TIMEOUT = "interstitial_manual_timeout"
        const val INTERSTITIAL_TIMEOUT_MS = "interstitial_timeout_ms"
        const val IS_CONFIG_AVAILABLE = "is_config_available"
        const val LOCK_CONFIG_AVAILABLE = "lock_config_available"
        const val LOGIN_REQUIRED_GO_VIP = "login_required_go_vip"
        const val NOTIFICATION_ALWAYS_USE_SYSTEM = "notification_always_use_system"
        const val PUSH_NOTIFICATION_DEFAULT_ICON = "push_notification_default_icon"
        const val REQUEST_PREMIUM_ENABLED = "request_premium_enabled"
        const val RESTORE_THEME_VIP_CANCELLED = "restore_theme_vip_cancelled"
        const val SELECT_CONSOLW_WIDGET_USE_V2 = "select_console_widget_use_v2"
        const val SELECT_PLUGINS_VERSION = "select_plugins_version"
        const val WATCH_AD_SHOW_AD_ON_DISMISS = "watch_ad_show_ad_on_dismiss"
        const val WIDGET_FREE_METHOD_MAX = "widget_free_method_max"
        const val DEFAULT_HAS_SUBSCRIPTION = false

        /**
         * Set by Setting.init; without it the running application is looked up.
         */
        @JvmStatic
        var appContext: Context? = null
        private var shipped: JSONObject? = null

        private fun context(): Context? = appContext ?: try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        } catch (e: Exception) {
            null
        }

        private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

        private fun defaults(context: Context): JSONObject = shipped ?: (try {
            JSONObject(context.assets.open("remote_config_defaults.json").bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            JSONObject()
        }).also { shipped = it }
    }
}
