// Stand-in for kbeanie multipicker: picker request codes.
package com.kbeanie.multipicker.api;

public final class Picker {
    public static final int PICK_IMAGE_DEVICE = 3111;

    private Picker() {
    }
}
