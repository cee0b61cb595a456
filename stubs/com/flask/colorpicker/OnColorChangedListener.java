// Stand-in for flask colorpicker: told each time the user picks another colour.
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
