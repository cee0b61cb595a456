// Stand-in for sofaking iconpack: finds installed icon packs (ADW and GO launcher theme activities) off the main thread.
package com.sofaking.iconpack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IconPackManager {
    private static final String[] ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};
    private volatile List<IconPack> installed = new ArrayList<>();

    public interface Listener {
        void onIconPacksLoaded();
    }

    /** Loads on a background thread, then calls listener on the main thread. */
    public void loadInstalledIconPacksAsync(Context context, Listener listener) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<IconPack> packs = load(app, main);
            main.post(() -> {
                installed = packs;
                listener.onIconPacksLoaded();
            });
        }, "IconPackManager").start();
    }

    private static List<IconPack> load(Context context, Handler handler) {
        PackageManager pm = context.getPackageManager();
        Set<String> packages = new LinkedHashSet<>();
        for (String action : ACTIONS) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
                if (info.activityInfo != null) packages.add(info.activityInfo.packageName);
            }
        }
        List<IconPack> packs = new ArrayList<>();
        for (String pkg : packages) packs.add(new IconPack(context, pkg, handler));
        return packs;
    }

    public Collection<IconPack> getInstalledIconPacksList() {
        return new ArrayList<>(installed);
    }
}
