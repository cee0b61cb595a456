/*
 * Stores every console setting of one launcher package as typed entries in a private
 * SharedPreferences file named "configs_" plus the package. The small i, b, s and put helpers
 * either read a key with a default or write it with apply. Most getters hard-code their default; a
 * few take it from the caller or from resources. writeTheme copies a theme JSON into the same
 * preference keys the getters read, using THEME_KEYS as the map. restoreTheme and getRestoredTheme
 * keep one snapshot JSON aside. Counters and first-use flags add the caller's key to a fixed
 * prefix.
 */
package indi.shinado.piping.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ss.aris.SingleTheme;
import com.ss.aris.open.console.functionality.ITextureAris;
import com.ss.berries.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The console settings of one launcher package, kept in SharedPreferences. */
public class InternalConfigs {
    /**
     * Prefix for colour keys: the colour type's enum name is added to it, so THEME_KEYS and
     * getTextColor must produce the same names.
     */
    private static final String TEXT_COLOR = "textColor_";
    /**
     * Applied theme ids, joined by ";" into one string.
     */
    private static final String APPLIED_THEMES = "appliedThemes";
    /**
     * SIDE_FOLDER and START_UP_ITEMS serve as both theme JSON key and preference key, and both are
     * in OPTIONAL_KEYS.
     */
    private static final String SIDE_FOLDER = "isSideFolderEnabled";
    private static final String START_UP_ITEMS = "startUpItems";
    /**
     * Holds one theme snapshot as a JSON string; see restoreTheme.
     */
    private static final String RESTORED_THEME = "restoredTheme";
    /** Theme JSON key, preference key, value type (s = String, i = int, b = boolean). */
    private static final String[][] THEME_KEYS = {
            {"initText", "initText", "s"},
            {"consoleOutput", "consoleOutput", "s"},
            {"executingString", "executingString", "s"},
            {"textSize", "textSize", "i"},
            {"colorBase", TEXT_COLOR + "BASE", "i"},
            {"colorApp", TEXT_COLOR + "APP", "i"},
            {"colorContact", TEXT_COLOR + "CONTACT", "i"},
            {"colorPipe", TEXT_COLOR + "PIPE", "i"},
            {"colorTheme", TEXT_COLOR + "THEME", "i"},
            {"keyboardLayout", "keyboardLayout", "i"},
            {"keyboardButtonColor", "keyboardButtonColor", "i"},
            {"keyboardBackground", "keyboardBackground", "i"},
            {"keyboardTextColor", "keyboardTextColor", "i"},
            {"InputMethod", "inputMethod", "i"},
            {"keyboardStyle", "keyboardStyle", "i"},
            {"displaySymbols", "displaySymbols", "b"},
            {"showPlugins", "showPlugins", "b"},
            {"consoleStyle", "consoleStyle", "i"},
            {"consoleBarColor", TEXT_COLOR + "TERMINAL_BAR", "i"},
            {"consoleBackgroundColor", TEXT_COLOR + "TERMINAL_BACKGROUND", "i"},
            {"terminalTypeface", "terminalTypeface", "s"},
            {SIDE_FOLDER, SIDE_FOLDER, "b"},
            {START_UP_ITEMS, START_UP_ITEMS, "s"},
            {"consoleWidgetId", "consoleWidgetId", "i"},
    };
    /** Left out of a theme JSON when at their defaults, so their absence restores the default. */
    private static final List<String> OPTIONAL_KEYS = Arrays.asList(SIDE_FOLDER, START_UP_ITEMS);

    /**
     * Used here only to read the side-folder default from resources.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public InternalConfigs(Context context) {
        // Defaults to this app's own package, so both constructors given that package share one
        // file.
        this(context, context.getPackageName());
    }

    public InternalConfigs(Context context, String pkg) {
        this.context = context;
        // Each package gets its own file; e.g. pkg "a.b" uses "configs_a.b".
        this.prefs = context.getSharedPreferences("configs_" + pkg, Context.MODE_PRIVATE);
    }

    /**
     * Each read returns def when the key is absent. A key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    private int i(String key, int def) { return prefs.getInt(key, def); }
    private boolean b(String key, boolean def) { return prefs.getBoolean(key, def); }
    private String s(String key, String def) { return prefs.getString(key, def); }
    /**
     * Every setter applies its own editor, so a run of setters is written as separate edits;
     * writeTheme batches its writes instead.
     */
    private void put(String key, int v) { prefs.edit().putInt(key, v).apply(); }
    private void put(String key, boolean v) { prefs.edit().putBoolean(key, v).apply(); }
    private void put(String key, long v) { prefs.edit().putLong(key, v).apply(); }

    public String getString(String key, String def) { return s(key, def); }

    /** A null value removes the key. */
    public void set(String key, String value) {
        // Removing the key rather than storing null lets the getters fall back to their defaults.
        if (value == null) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, value).apply();
    }

    // ---- text
    public String getInitText() { return s("initText", new SingleTheme().getInitText()); }
    public void setInitText(String v) { set("initText", v); }
    public String getConsoleOutput() { return s("consoleOutput", ""); }
    public void setConsoleOutput(String v) { set("consoleOutput", v); }
    public String getExecutingString() { return s("executingString", "Executing %s"); }
    public void setExecutingString(String v) { set("executingString", v); }
    public String getAutoInputString() { return s("autoInputString", ""); }
    public void setAutoInputString(String v) { set("autoInputString", v); }
    public boolean isAutoInputEnabled() { return b("autoInputEnabled", false); }
    public void setAutoInputEnabled(boolean v) { put("autoInputEnabled", v); }
    /**
     * Null by default, so an unset user name can be told apart from an empty one.
     */
    public String getUserName() { return s("userName", null); }
    public void setUserName(String v) { set("userName", v); }
    /**
     * The default comes from the caller; writeTheme can also set this key from a theme's
     * "textSize".
     */
    public int getTextSize(int def) { return i("textSize", def); }
    public void setTextSize(int v) { put("textSize", v); }
    public String getTerminalTypeface(String def) { return s("terminalTypeface", def); }
    public void setTerminalTypeface(String v) { set("terminalTypeface", v); }

    /**
     * The key is TEXT_COLOR plus the constant's name; e.g. a constant named APP reads
     * "textColor_APP", the key a theme's "colorApp" fills.
     */
    public int getTextColor(ITextureAris.ColorType type, int def) { return i(TEXT_COLOR + type.name(), def); }
    /**
     * Reads the "BASE" key, the same key getTextColor(type, def) reads for a type named BASE.
     */
    public int getTextColor(int def) { return i(TEXT_COLOR + "BASE", def); }
    public void setTextColor(ITextureAris.ColorType type, int color) { put(TEXT_COLOR + type.name(), color); }

    // ---- console
    public int getConsoleStyle() { return i("consoleStyle", 0); }
    public void setConsoleStyle(int v) { put("consoleStyle", v); }
    /**
     * consoleWidgetId is part of a theme; widgetId below is not among THEME_KEYS, so writeTheme
     * leaves it alone.
     */
    public int getConsoleWidgetId() { return i("consoleWidgetId", 0); }
    public void setConsoleWidgetId(int v) { put("consoleWidgetId", v); }
    public int getWidgetId() { return i("widgetId", 0); }
    public void setWidgetId(int v) { put("widgetId", v); }
    /**
     * Plugins show by default; a theme's "showPlugins" overrides this.
     */
    public boolean showPlugins() { return b("showPlugins", true); }
    public void setShowPlugins(boolean v) { put("showPlugins", v); }
    public int getResultView() { return i("resultView", 0); }
    public void setResultView(int v) { put("resultView", v); }
    /**
     * Empty by default. A non-empty theme without this key removes it, bringing the empty default
     * back.
     */
    public String getStartUpItems() { return s(START_UP_ITEMS, ""); }
    public void setStartUpItems(String v) { set(START_UP_ITEMS, v); }
    public boolean isContactsEnabled() { return b("contactsEnabled", false); }
    public void setContactsEnabled(boolean v) { put("contactsEnabled", v); }
    /**
     * The default comes from the df_isSideFolderEnabled boolean resource. A non-empty theme
     * without the key removes it, so this default applies again.
     */
    public boolean isSideFolderEnabled() {
        return b(SIDE_FOLDER, context.getResources().getBoolean(R.bool.df_isSideFolderEnabled));
    }
    /**
     * One flag per swipe key; e.g. key "up" is stored as "swipe_up". A swipe that was never set is
     * enabled.
     */
    public boolean isSwipeEnabled(String key) { return b("swipe_" + key, true); }
    public void setSwipeEnabled(String key, boolean v) { put("swipe_" + key, v); }
    /**
     * Null when no icon pack has been set.
     */
    public String getIconPack() { return s("iconPack", null); }
    public void setIconPack(String v) { set("iconPack", v); }
    public boolean iconPackApplyColor() { return b("iconPackApplyColor", false); }
    public void setIconPackApplyColor(boolean v) { put("iconPackApplyColor", v); }

    // ---- keyboard
    public int getInputMethod(int def) { return i("inputMethod", def); }
    public void setInputMethod(int v) { put("inputMethod", v); }
    public int getKeyboardBackground(int def) { return i("keyboardBackground", def); }
    public void setKeyboardBackground(int v) { put("keyboardBackground", v); }
    public int getKeyboardButtonColor(int def) { return i("keyboardButtonColor", def); }
    public void setKeyboardButtonColor(int v) { put("keyboardButtonColor", v); }
    public int getKeyboardTextColor(int def) { return i("keyboardTextColor", def); }
    public void setKeyboardTextColor(int v) { put("keyboardTextColor", v); }
    public int getKeyboardStyle(int def) { return i("keyboardStyle", def); }
    public void setKeyboardStyle(int v) { put("keyboardStyle", v); }
    /**
     * Layout and vibration default to 0 here, while the keyboard getters above take their default
     * from the caller.
     */
    public int getKeyboardLayout() { return i("keyboardLayout", 0); }
    public void setKeyboardLayout(int v) { put("keyboardLayout", v); }
    public int getKeyboardVibration() { return i("keyboardVibration", 0); }
    public void setKeyboardVibration(int v) { put("keyboardVibration", v); }
    public boolean isKeyboardSoundEffectEnabled() { return b("keyboardSoundEffect", false); }
    public void setKeyboardSoundEffectEnabled(boolean v) { put("keyboardSoundEffect", v); }
    public boolean displaySymbols() { return b("displaySymbols", true); }
    public void setDisplaySymbols(boolean v) { put("displaySymbols", v); }
    /**
     * The getter and setter share a name and differ only in the boolean argument; the same holds
     * for showKeyboardOnResume.
     */
    public boolean shouldImmerseWithSystemInput() { return b("immerseWithSystemInput", false); }
    public void shouldImmerseWithSystemInput(boolean v) { put("immerseWithSystemInput", v); }
    public boolean showKeyboardOnResume() { return b("showKeyboardOnResume", true); }
    public void showKeyboardOnResume(boolean v) { put("showKeyboardOnResume", v); }

    // ---- notifications
    public String getNotificationWhiteList() { return s("notificationWhiteList", ""); }
    /**
     * Stored as one string; reads as empty when unset.
     */
    public void setNotificationWhiteList(String v) { set("notificationWhiteList", v); }
    public boolean isNotificationClickSupported() { return b("notificationClickable", true); }
    public void setNotificationClickSupported(boolean v) { put("notificationClickable", v); }
    public boolean isFeedEnabled() { return b("feedEnabled", false); }
    public void setFeedEnabled(boolean v) { put("feedEnabled", v); }

    // ---- popup windows
    public boolean isWindowExecuteEnabled() { return b("windowExecute", false); }
    public void setWindowExecuteEnabled(boolean v) { put("windowExecute", v); }
    public boolean isWindowTypeEnabled() { return b("windowType", false); }
    public void setWindowTypeEnabled(boolean v) { put("windowType", v); }
    /**
     * Defaults to 3 when never set.
     */
    public int getWindowTypeGap() { return i("windowTypeGap", 3); }
    public void setWindowTypeGap(int v) { put("windowTypeGap", v); }
    /** ";"-joined window images. */
    public String getWindowTypeList() { return s("windowTypeList", ""); }
    public void setWindowTypeList(String v) { set("windowTypeList", v); }

    // ---- times and counters
    public long getLastSyncTime() { return prefs.getLong("lastSyncTime", 0L); }
    /**
     * Reads 0 when never stored.
     */
    public long getLastUpdateCheckTime() { return prefs.getLong("lastUpdateCheckTime", 0L); }
    public void setLastUpdateCheckTime(long v) { put("lastUpdateCheckTime", v); }

    /** True on the first call for a key, false afterwards. */
    public boolean isFirstTimeUsing(String key) {
        // Each key has its own flag under "firstTime_" plus the key. Because the flag is written
        // to the preferences, the answer holds across instances and app restarts.
        boolean first = b("firstTime_" + key, true);
        if (first) put("firstTime_" + key, false);
        return first;
    }

    /**
     * Zero for a key that was never counted.
     */
    public int getCampaignDisplayTimes(String key) { return i("campaignTimes_" + key, 0); }
    public long getCampaignLastDisplayTime(String key) { return prefs.getLong("campaignLast_" + key, 0L); }
    /**
     * Returns the same count as getCampaignDisplayTimes.
     */
    public int getDisplayedTime(String key) { return getCampaignDisplayTimes(key); }

    /** Counts one more display of key, stores now as its last display time and returns the new count. */
    public int updateCampaignLastDisplayTime(String key) {
        // E.g. a key shown twice before becomes 3. The count and the time go through one editor,
        // so they are applied together.
        int times = getCampaignDisplayTimes(key) + 1;
        prefs.edit().putInt("campaignTimes_" + key, times)
                .putLong("campaignLast_" + key, System.currentTimeMillis()).apply();
        return times;
    }

    // ---- themes
    public List<String> getAppliedThemesIds() {
        // Splitting on ";" and dropping empty pieces turns "" into an empty list and "3;;5" into
        // ["3", "5"].
        List<String> ids = new ArrayList<>();
        for (String id : s(APPLIED_THEMES, "").split(";")) {
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /**
     * Counts the stored ids after empty pieces are dropped.
     */
    public int getAppliedThemesCount() { return getAppliedThemesIds().size(); }

    /** Records themeId as applied and returns all applied ids, ";"-joined. */
    public String applyTheme(int themeId) {
        // An id already present keeps a single copy and the order is unchanged; e.g. "3;5" plus 5
        // stays "3;5", and plus 7 becomes "3;5;7".
        List<String> ids = getAppliedThemesIds();
        String id = String.valueOf(themeId);
        if (!ids.contains(id)) ids.add(id);
        String joined = TextUtils.join(";", ids);
        set(APPLIED_THEMES, joined);
        return joined;
    }

    /** ids: server theme ids each followed by ";". */
    public void addNewThemes(String ids) { set("newThemes", s("newThemes", "") + ids); }

    /**
     * Stores the preview URL; through set, a null value removes it.
     */
    public void setHasNewThemes(String previewUrl) { set("newThemePreview", previewUrl); }

    /** Keeps json (a settings snapshot) as the theme to go back to: restoredTheme. */
    public void restoreTheme(String json) { set(RESTORED_THEME, json); }

    /** The kept snapshot; empty when none is kept. */
    public JSONObject getRestoredTheme() {
        // A missing snapshot reads as "{}", and unparsable text also gives an empty object, so the
        // result is never null.
        try {
            return new JSONObject(s(RESTORED_THEME, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Writes the settings of a theme JSON (the keys of THEME_KEYS) into the preferences. */
    public void writeTheme(JSONObject theme) {
        try {
            // An empty theme leaves every setting untouched, including the optional keys that a
            // non-empty theme without them would remove.
            if (theme.length() == 0) return;
            // All writes share one editor that is applied once at the end. A JSONException part
            // way through skips apply, so the preferences stay as they were.
            SharedPreferences.Editor editor = prefs.edit();
            for (String[] k : THEME_KEYS) {
                // An absent key keeps its current value, except for OPTIONAL_KEYS, which are
                // removed so their getters go back to their defaults. E.g. a theme without
                // "isSideFolderEnabled" brings back the resource default.
                if (!theme.has(k[0])) {
                    if (OPTIONAL_KEYS.contains(k[0])) editor.remove(k[1]);
                    continue;
                }
                // The third column picks the put method; any tag other than "s" or "i" is read as
                // a boolean. A value that cannot be converted, such as a non-numeric string for an
                // "i" key, throws and stops the whole write.
                switch (k[2]) {
                    case "s": editor.putString(k[1], theme.getString(k[0])); break;
                    case "i": editor.putInt(k[1], theme.getInt(k[0])); break;
                    default: editor.putBoolean(k[1], theme.getBoolean(k[0]));
                }
            }
            editor.apply();
        } catch (JSONException e) {
            // The error is only logged; the caller gets no sign that nothing was written.
            Log.w("InternalConfigs", "writeTheme: invalid theme " + e.getMessage());
        }
    }
}
