/*
 * ActiveAndroid model kept in the local Theme2 table. A server ISObject is copied in through the
 * constructor or setConfigs, and save keeps sId unique by deleting the older row first. The store
 * fragment lists these rows newest first by lastUpdateTime, ThemeDisplayCache looks up image by
 * sId, and the upload screen builds an unsaved instance only to run isValid.
 */
package com.ss.berris.themes;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import indi.shinado.piping.saas.ISObject;

/**
 * A theme from the server's "Themes" table, stored locally. configs is the theme's settings JSON.
 */
@Table(name = "Theme2")
public class Theme2 extends Model {

    /**
     * Theme number used as the uniqueness key in save and as the lookup key elsewhere; isValid
     * rejects 0.
     */
    @Column(name = "sId")
    public int sId;
    /**
     * Stored under the column name lastUpdateTime, and queries such as the store's ordering must
     * use that name, not updateTime.
     */
    @Column(name = "lastUpdateTime")
    public long updateTime;
    @Column(name = "serverId")
    public String serverId;
    @Column(name = "name")
    public String name;
    @Column(name = "preview")
    public String preview;
    @Column(name = "previewUrl")
    public String previewUrl;
    @Column(name = "configs")
    public String configs;
    @Column(name = "themeName")
    public String themeName;
    @Column(name = "image")
    public String image;

    public Theme2() {
    }

    public Theme2(ISObject object) {
        setConfigs(object);
    }

    /**
     * Copies every field from the server row; the row's update time becomes lastUpdateTime.
     */
    public void setConfigs(ISObject object) {
        sId = object.getInt("sId");
        serverId = object.getObjectId();
        name = object.getString("name");
        preview = object.getString("preview");
        previewUrl = object.getString("previewUrl");
        configs = object.getString("configs");
        themeName = object.getString("themeName");
        image = object.getString("image");
        Date updatedAt = object.getUpdatedAt();
        // Falls back to now when the server row has no update time, so such a theme sorts as the
        // newest.
        updateTime = updatedAt != null ? updatedAt.getTime() : System.currentTimeMillis();
    }

    /**
     * Keeps one row per sId: a new row replaces the stored theme with the same sId.
     */
    @Override
    public Long save() {
        // Only a row that was never saved has no id; saving a loaded row again updates it in place
        // without the delete.
        if (getId() == null) {
            // The delete runs before the insert, so saving a theme whose sId is already stored
            // leaves only the new row for that sId.
            new Delete().from(Theme2.class).where("sId = ?", sId).execute();
        }
        return super.save();
    }

    /**
     * A theme can be applied only with an id and a settings JSON object.
     */
    public boolean isValid() {
        if (sId == 0 || configs == null || configs.isEmpty()) return false;
        try {
            // Parses only to check; the text must be a JSON object, so an array or a plain value
            // fails.
            new JSONObject(configs);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
