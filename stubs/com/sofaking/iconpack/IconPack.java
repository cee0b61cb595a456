// Stand-in for sofaking iconpack: an installed icon-pack app, named by its label.
package com.sofaking.iconpack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import indi.shinado.piping.addons.icons.IIconPack;

public class IconPack implements IIconPack {
    private final Context context;
    private final String packageName;
    private String title;

    public IconPack(Context context, String packageName, Handler handler) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /** The app's label; an unknown package (e.g. "" for no pack) is titled by its package name, or "Default". */
    @Override
    public String getTitle() {
        if (title == null) {
            try {
                PackageManager pm = context.getPackageManager();
                title = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                title = packageName == null || packageName.isEmpty() ? "Default" : packageName;
            }
        }
        return title;
    }
}
