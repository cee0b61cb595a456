/*
 * Reports whether this app is the current default home and sends the user to the system screen for
 * changing it. isDefaultHomeSet resolves the HOME intent through the PackageManager, and the other
 * methods wrap it or the settings launch, which uses WebsiteUtil.open's false result to pick a
 * fallback.
 */
package com.ss.berris.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/**
 * Default-home checks and the system screen for choosing the home app.
 */
public class LaunchHelper {

    private final Context context;

    public LaunchHelper(Context context) {
        this.context = context;
    }

    /**
     * True when the HOME intent resolves to this app, i.e. it is the default launcher.
     */
    public boolean isDefaultHomeSet() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Both the match and its activityInfo can be null, and either case gives false; otherwise
        // only an exact package-name match counts as this app.
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * 1 when this app is the default home, 0 otherwise.
     */
    public int getHomeStatus() {
        return isDefaultHomeSet() ? 1 : 0;
    }

    /**
     * Opens the system's home-app settings, or the main settings where that screen is missing.
     */
    public void launchHomeSettings() {
        // open returns false when startActivity throws, for example when no activity handles the
        // intent, and only then is the general settings screen tried.
        if (!WebsiteUtil.open(context, new Intent(Settings.ACTION_HOME_SETTINGS))) {
            WebsiteUtil.open(context, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public void goSetting() {
        launchHomeSettings();
    }
}
