/*
 * Wraps the private SharedPreferences file "berris" with typed getters and setters. Each setter
 * writes through apply(), which updates the in-memory values at once and saves to disk later, so
 * the getters see the change immediately. Several reads also write: getPromotionEndTime fixes its
 * deadline on the first read, and isFirstTimeUsing turns its flag off on the first read. The key
 * strings, whether constants or literals, must match between each getter and setter.
 */
package com.ss.berris.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App state in SharedPreferences "berris": premium, unlocked items, wallpapers per package and
 * the times of pushes, theme checks and promotions.
 */
public class BerrisPreference {

    private static final String UNLOCKED_ITEMS = "unlockedItems";
    private static final String PREMIUM_VIP = "isPremiumVIP";
    private static final String RECEIVE_PUSH_TIME = "receivePushTime";
    private static final String LAST_THEMES_CHECK_TIME = "lastThemesCheckTime";
    private static final String PROMOTION_END_TIME = "promotionEndTime";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long PROMOTION_DURATION = 24 * 60 * 60 * 1000L;

    private final SharedPreferences sp;

    public BerrisPreference(Context context) {
        sp = context.getSharedPreferences("berris", Context.MODE_PRIVATE);
    }

    /**
     * ";"-joined unlock keys such as "console;widget3;plugin5"; "" when nothing is unlocked.
     */
    public String getUnlockedItems() {
        return sp.getString(UNLOCKED_ITEMS, "");
    }

    /**
     * Appends items (one key, or several joined by ";") and returns the whole stored string.
     */
    public String addUnlockedItems(String items) {
        String current = getUnlockedItems();
        // The empty check avoids a leading separator: "" plus "console" stores "console", then
        // adding "widget3" stores "console;widget3". Duplicates are not filtered, so the same key
        // can appear twice.
        String updated = current.isEmpty() ? items : current + ";" + items;
        sp.edit().putString(UNLOCKED_ITEMS, updated).apply();
        return updated;
    }

    public boolean isPremiumVIP() {
        return sp.getBoolean(PREMIUM_VIP, false);
    }

    public void setPremiumVIP(boolean vip) {
        sp.edit().putBoolean(PREMIUM_VIP, vip).apply();
    }

    /**
     * Ads are blocked for premium users only.
     */
    public boolean isAdBlocked() {
        return isPremiumVIP();
    }

    /**
     * Locked settings are open to premium users and after the rate-us unlock.
     */
    public boolean isConfigurable() {
        // The literal key must match the one written by setConfigAvailable.
        return isPremiumVIP() || sp.getBoolean("configAvailable", false);
    }

    public void setConfigAvailable(boolean available) {
        sp.edit().putBoolean("configAvailable", available).apply();
    }

    public void setUnlockWidget4Free() {
        sp.edit().putBoolean("unlockWidget4Free", true).apply();
    }

    public void setUnlockWidgetIfDefaultLauncherSet(boolean unlock) {
        sp.edit().putBoolean("unlockWidgetIfDefaultLauncherSet", unlock).apply();
    }

    public long getReceivePushTime() {
        // 0 means no push time has been stored yet.
        return sp.getLong(RECEIVE_PUSH_TIME, 0L);
    }

    public void updateReceivePushTime() {
        // Wall-clock milliseconds, comparable with System.currentTimeMillis.
        sp.edit().putLong(RECEIVE_PUSH_TIME, System.currentTimeMillis()).apply();
    }

    public long getLastThemesCheckTime() {
        // 0 means no check has been stored, which is older than any real timestamp.
        return sp.getLong(LAST_THEMES_CHECK_TIME, 0L);
    }

    public void updateLastThemesCheckTime() {
        sp.edit().putLong(LAST_THEMES_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The promotion runs for 24 hours from the first time it is read.
     */
    public long getPromotionEndTime() {
        long end = sp.getLong(PROMOTION_END_TIME, 0L);
        // A stored 0 means no deadline yet. A first read at time 1,000 stores 86,401,000, and
        // later reads return that value even after it has passed.
        if (end == 0L) {
            end = System.currentTimeMillis() + PROMOTION_DURATION;
            sp.edit().putLong(PROMOTION_END_TIME, end).apply();
        }
        return end;
    }

    public String getOriginal() {
        // Null, not empty, when never set.
        return sp.getString("original", null);
    }

    public void setOriginal(String original) {
        sp.edit().putString("original", original).apply();
    }

    public int getWatchedAdCount() {
        return sp.getInt("watchedAdCount", 0);
    }

    /**
     * Adds points and returns the new total.
     */
    public int addWatchedAdCount(int count) {
        // The count is added without bounds, so a negative argument lowers the total: 3 plus 2
        // gives 5, and 5 plus −2 gives 3.
        int total = getWatchedAdCount() + count;
        sp.edit().putInt("watchedAdCount", total).apply();
        return total;
    }

    public String getWallpaper(String pkg) {
        // Each package gets its own key, for example "wallpaper_" plus the package name; null when
        // that package has none.
        return sp.getString("wallpaper_" + pkg, null);
    }

    public void setWallpaper(String pkg, String value) {
        sp.edit().putString("wallpaper_" + pkg, value).apply();
    }

    /**
     * True only on the first call for a key.
     */
    public boolean isFirstTimeUsing(String key) {
        String k = "firstTime_" + key;
        // The stored default of true makes a missing key count as first use; storing false makes
        // every later call return false.
        boolean first = sp.getBoolean(k, true);
        if (first) {
            sp.edit().putBoolean(k, false).apply();
        }
        return first;
    }

    /**
     * ";"-joined ids of the daily themes the user has opened.
     */
    public String getClickedThemes() {
        return sp.getString("clickedThemes", "");
    }

    public String getDisplayedThemes(int index) {
        // Each index is kept under its own key, so index 0 and index 1 do not overwrite each
        // other; "" when empty.
        return sp.getString("displayedThemes_" + index, "");
    }

    public void updateDisplayedThemes(int index, String value) {
        sp.edit().putString("displayedThemes_" + index, value).apply();
    }

    public int getNotificationIcon() {
        return sp.getInt("notificationIcon", 0);
    }
}
