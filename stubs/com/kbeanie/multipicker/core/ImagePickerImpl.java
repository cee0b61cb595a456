// Stand-in for kbeanie multipicker: starts the image chooser and turns its result into local file paths.
package com.kbeanie.multipicker.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ImagePickerImpl {
    protected final Activity activity;
    private final int requestCode;
    private ImagePickerCallback callback;

    protected ImagePickerImpl(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** This stand-in never makes metadata or thumbnails, so both switches only accept the caller's choice. */
    public void shouldGenerateMetadata(boolean generateMetadata) {
    }

    public void shouldGenerateThumbnails(boolean generateThumbnails) {
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /** Opens the system chooser for one image; the result comes back to the Activity with request code 3111. */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Resolves the chosen Uri to a file (file:// as is, other Uris copied to the cache dir) and reports it. */
    public void submit(Intent data) {
        // Everything, including the file copy, runs on the calling thread, and the callback fires
        // before submit returns; the library processes the result on a background thread and calls
        // back on the UI thread.
        if (callback == null) return;
        Uri uri = data == null ? null : data.getData();
        // Only the first ClipData item is taken, so a multi-selection reports one image, where the
        // library reports each chosen image.
        if (uri == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (uri == null) {
            callback.onError("No image was chosen");
            return;
        }
        try {
            ChosenImage image = new ChosenImage();
            image.setOriginalPath(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri));
            List<ChosenImage> images = new ArrayList<>();
            images.add(image);
            callback.onImagesChosen(images);
        } catch (IOException | RuntimeException e) {
            callback.onError(e.toString());
        }
    }

    private String copyToCache(Uri uri) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File dir = new File(activity.getCacheDir(), "picked_images");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File out = new File(dir, "image_" + System.currentTimeMillis() + "." + (ext != null ? ext : "jpg"));
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) os.write(buffer, 0, n);
        }
        return out.getAbsolutePath();
    }
}
