package com.ss.berris.updates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.berris.impl.Methods;

import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

/**
 * Asks the server's "Version" table for a newer version of this channel. The listener runs on the
 * main thread, and only when one exists; failures are silent.
 */
public class UpdateImpl {

    public interface OnUpdateRequiredListener {
        void onUpdateRequired(String versionName, int version, String msg, String url);
    }

    public void checkUpdate(Context context, final OnUpdateRequiredListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            new AVQuery<AVObject>("Version")
                    .whereEqualTo("channel", Methods.getChannel())
                    .whereGreaterThan("version", Methods.getVersionNameCode())
                    .orderByDescending("version")
                    .limit(1)
                    .findInBackground()
                    .subscribe(list -> {
                        if (!list.isEmpty()) {
                            AVObject o = list.get(0);
                            main.post(() -> listener.onUpdateRequired(o.getString("versionName"),
                                    o.getInt("version"), o.getString("msg"), o.getString("url")));
                        }
                    }, error -> {
                    });
        } catch (Exception e) {
        }
    }
}
