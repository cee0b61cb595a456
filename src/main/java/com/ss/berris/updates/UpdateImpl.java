package com.ss.berris.updates;

import android.content.Context;

import com.ss.berris.impl.Methods;

import java.util.List;

import indi.shinado.piping.saas.IFoundCallback;
import indi.shinado.piping.saas.ISObject;
import indi.shinado.piping.saas.SaasFactory;

/**
 * Asks the server's "Version" table for a newer version of this channel. The listener runs on the
 * main thread, and only when one exists; failures are silent.
 */
public class UpdateImpl {

    public interface OnUpdateRequiredListener {
        void onUpdateRequired(String versionName, int version, String msg, String url);
    }

    public void checkUpdate(Context context, final OnUpdateRequiredListener listener) {
        SaasFactory.getQuery(context, "Version")
                .equalTo("channel", Methods.getChannel())
                .greaterThan("version", Methods.getVersionNameCode())
                .orderByDescending("version")
                .limit(1)
                .find(new IFoundCallback() {
                    @Override
                    public void onFound(List<ISObject> list) {
                        if (list.isEmpty()) return;
                        ISObject o = list.get(0);
                        listener.onUpdateRequired(o.getString("versionName"), o.getInt("version"),
                                o.getString("msg"), o.getString("url"));
                    }
                });
    }
}
