/*
 * Stores one plugin id per console slot in the plugin_settings preferences under "slot" plus the
 * number, so slot 2 is stored under "slot2".
 */
package com.ss.arison.plugins;

import android.content.Context;
import android.content.SharedPreferences;

/** The plugin shown in each console slot; -1 = none. */
public class PluginSettings {
    private final SharedPreferences prefs;

    public PluginSettings(Context context) {
        prefs = context.getSharedPreferences("plugin_settings", Context.MODE_PRIVATE);
    }

    public int getPluginId(int slot) {
        return prefs.getInt("slot" + slot, -1);
    }

    public void setPluginId(int slot, int id) {
        // apply writes to disk in the background, but the new value can be read at once.
        prefs.edit().putInt("slot" + slot, id).apply();
    }
}
