/*
 * Supplies the keyboard style and button colour that ConfigUtils.getBundle stores as defaults.
 */
package com.ss.aris;

/** The console keyboard's default look. */
public class KeyboardTheme {

    /** Index of the key shape: 0 rect, 1 line, 2 none, 3 solid, 4 rect2, 5 oval. */
    public int getKeyboardStyle() {
        return 0;
    }

    public int getKeyboardButtonColor() {
        return 0x33FFFFFF;
    }
}
