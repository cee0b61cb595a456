// Stand-in for kbeanie multipicker: picks an image from the device for an Activity.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import com.kbeanie.multipicker.core.ImagePickerImpl;

public class ImagePicker extends ImagePickerImpl {
    public ImagePicker(Activity activity) {
        super(activity, Picker.PICK_IMAGE_DEVICE);
    }
}
