/*
 * Fixed default console values; ConfigUtils.getBundle reads the three colours from here.
 */
package com.ss.aris;

import android.graphics.Color;

/** The console's default theme values. */
public class SingleTheme {

    /** A font file under assets/fonts. */
    public String getTypeface() {
        return "Consolas.ttf";
    }

    public String getInitText() {
        return "Welcome to Aris";
    }

    /** A colour as a decimal int string (the form WallpaperActivity stores), here black. */
    public String getWallpaper() {
        // Color.BLACK written as its decimal string, so Integer.parseInt turns it back into the
        // colour int.
        return String.valueOf(Color.BLACK);
    }

    /**
     * ConfigUtils uses this colour for BASE, APP and CONTACT, and for the plain textColor key.
     */
    public int getColorBase() {
        return Color.WHITE;
    }

    public int getColorTheme() {
        return 0xFF00BCD4;
    }

    public int getColorPipe() {
        return 0xFF8BC34A;
    }
}
