/*
 * An immutable record set once in the constructor; PluginFactory sets free for ids up to 4.
 */
package com.ss.arison.plugins;

/** A console plugin: its id and its preview drawable. */
public class PluginObj {
    private final int id;
    private final int preview;
    private final boolean free;

    public PluginObj(int id, int preview, boolean free) {
        this.id = id;
        this.preview = preview;
        this.free = free;
    }

    public int getId() {
        return id;
    }

    public int getPreview() {
        return preview;
    }

    public boolean isFree() {
        return free;
    }
}
