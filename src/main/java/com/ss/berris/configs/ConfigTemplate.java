/*
 * Immutable holder: the constructor sets all four colours and only the getters read them
 * afterwards. getItemType lets a multi-type list adapter pick the view.
 */
package com.ss.berris.configs;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Four colours of a colour template: console text, theme, results and keyboard. Always item type 0
 * (a template); type 1 would be the entry that opens the theme store.
 */
public class ConfigTemplate implements MultiItemEntity {

    /**
     * Each colour is a packed ARGB int as Color.parseColor returns it, not a hex string.
     */
    private final int text;
    private final int theme;
    private final int result;
    private final int keyboard;

    public ConfigTemplate(int text, int theme, int result, int keyboard) {
        this.text = text;
        this.theme = theme;
        this.result = result;
        this.keyboard = keyboard;
    }

    public int getText() {
        return text;
    }

    public int getTheme() {
        return theme;
    }

    public int getResult() {
        return result;
    }

    public int getKeyboard() {
        return keyboard;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
