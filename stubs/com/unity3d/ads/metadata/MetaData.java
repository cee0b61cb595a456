// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): consent metadata, committed to SharedPreferences.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {

    private final Context context;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    public synchronized boolean set(String key, Object value) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public synchronized void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences("unity_ads_metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            } else {
                // Non-Boolean values are kept only as strings in this stub, whereas Unity Ads
                // stores metadata as JSON values with their types.
                editor.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        editor.apply();
    }
}
