/*
 * Wraps one AVObject from a query result; each getter passes the key to the matching AVObject
 * method and returns its answer.
 */
package indi.shinado.piping.saas;

import java.util.Date;

import cn.leancloud.AVObject;

/** A row read from the server. */
public class ISObject {
    /**
     * Set once in the constructor; if it is null, every getter throws.
     */
    private final AVObject object;

    public ISObject(AVObject object) {
        this.object = object;
    }

    public int getInt(String key) { return object.getInt(key); }
    public long getLong(String key) { return object.getLong(key); }
    public String getString(String key) { return object.getString(key); }
    public Object get(String key) { return object.get(key); }
    public String getObjectId() { return object.getObjectId(); }
    public Date getUpdatedAt() { return object.getUpdatedAt(); }
}
