/*
 * Wraps one save of a LeanCloud row. Callers set the table name and an optional objectId, collect
 * fields with put, and then call save once the fields are in. The fields wait in an
 * insertion-ordered map until save copies them onto an AVObject and saves it in the background.
 * The result is handed to a main-looper Handler and reported through both callback forms.
 */
package com.ss.berris.saas;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.leancloud.AVObject;
import indi.shinado.piping.saas.ISucceedCallback;

/**
 * A row of a server table: new when no objectId is set, otherwise an update of that row. Callbacks
 * run on the main thread.
 */
public class LeanCloudObject {

    private String name;
    private String objectId;
    /**
     * Insertion-ordered, so fields are copied in the order put was called; putting the same key
     * again overwrites the earlier value.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Null values are left out of the save.
     */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Success gives onSucceed(objectId) and onSucceed(); failure gives onFail(message) and
     * onFailed().
     */
    public void save(final ISucceedCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            // A null or empty objectId creates a new row; any other value builds a reference to
            // the existing row by its id.
            AVObject object = objectId == null || objectId.isEmpty()
                    ? new AVObject(name) : AVObject.createWithoutData(name, objectId);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() != null) {
                    object.put(e.getKey(), e.getValue());
                }
            }
            // Both outcomes are posted to the main looper whatever thread the reactive save
            // reports on; a null error message becomes the text "null" through String.valueOf.
            object.saveInBackground().subscribe(
                    saved -> main.post(() -> succeed(callback, saved.getObjectId())),
                    error -> main.post(() -> fail(callback, String.valueOf(error.getMessage()))));
        } catch (Exception e) {
            // Anything thrown while building or starting the save still reaches the callback as a
            // failure on the main thread, and nothing propagates to the caller.
            main.post(() -> fail(callback, String.valueOf(e.getMessage())));
        }
    }

    private void succeed(ISucceedCallback callback, String id) {
        // Prefers the id the server returned, then the id set beforehand, then an empty string, so
        // onSucceed(String) never receives null.
        String key = id != null ? id : objectId;
        callback.onSucceed(key != null ? key : "");
        callback.onSucceed();
    }

    private void fail(ISucceedCallback callback, String msg) {
        callback.onFail(msg);
        callback.onFailed();
    }
}
