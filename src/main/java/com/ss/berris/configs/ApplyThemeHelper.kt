/*
 * Applies a theme JSON: its settings go to InternalConfigs, two plugin slots to PluginSettings and
 * a wallpaper to BerrisPreference, and EventBus messages announce the wallpaper and the restart.
 * The string overload parses the text first. It then records the applied id locally and, for a
 * signed-in user, on that user's Users row.
 */
package com.ss.berris.configs

import android.content.Context
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.arison.plugins.PluginSettings
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.saas.LeanCloudObject
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object ApplyThemeHelper {

    /**
     * Applies a stored theme's JSON and records sId as applied. Invalid JSON applies nothing.
     */
    @JvmStatic
    fun applyTheme(context: Context, configs: String?, preview: String?, sId: Int) {
        val theme = try {
            // A null configs becomes "", which JSONObject rejects, so null also applies nothing.
            JSONObject(configs ?: "")
        } catch (e: JSONException) {
            return
        }
        applyTheme(context, theme, preview ?: "")
        // The id list that InternalConfigs returns here is what gets saved to the server.
        updateAppliedThemeIds(context, InternalConfigs(context).applyTheme(sId))
    }

    /**
     * Writes the theme's settings, plugin slots and wallpaper, then asks Home to restart the console
     * with it.
     */
    @JvmStatic
    fun applyTheme(context: Context, theme: JSONObject, preview: String) {
        InternalConfigs(context).writeTheme(theme)
        for (slot in 1..2) {
            // The keys are p_slot1 and p_slot2. A missing key leaves that slot alone, and a
            // non-numeric value stores -1.
            if (theme.has("p_slot$slot")) PluginSettings(context).setPluginId(slot, theme.optInt("p_slot$slot", -1))
        }
        val wallpaper = theme.optString("wallpaper")
        // optString gives "" for a missing key, so the current wallpaper stays.
        if (wallpaper.isNotEmpty()) {
            BerrisPreference(context).setWallpaper(context.packageName, wallpaper)
            EventBus.getDefault().post(WallpaperSelectedEvent(wallpaper))
        }
        // Posted last, after every setting is written.
        EventBus.getDefault().post(RestartEvent(RestartEvent.ACTION_APPLY_THEME, preview, "free"))
    }

    /**
     * Saves the ";"-joined applied theme ids to the signed-in user's row; nothing without a user.
     */
    @JvmStatic
    fun updateAppliedThemeIds(context: Context, ids: String) {
        val userId = UserManager(context).user?.id ?: return
        val obj = LeanCloudObject()
        obj.setName("Users")
        obj.setObjectId(userId)
        obj.put("appliedThemes", ids)
        obj.save(object : ISucceedCallback {})
    }
}
