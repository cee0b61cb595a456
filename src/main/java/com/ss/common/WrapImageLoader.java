package com.ss.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WrapImageLoader {

    private static final String DRAWABLE = "drawable://";
    private static WrapImageLoader instance;
    private Context context;

    public interface OnImageLoadCallback {
        default void onLoaded(Bitmap bitmap) {
        }

        default void onImageLoaded(Bitmap bitmap) {
        }

        default void onFailed() {
        }
    }

    public static synchronized WrapImageLoader getInstance() {
        if (instance == null) {
            instance = new WrapImageLoader();
        }
        return instance;
    }

    private WrapImageLoader() {
    }

    public void displayImage(String uri, ImageView iv) {
        loader(iv.getContext()).displayImage(resolve(uri), iv, options(0));
    }

    public void displayImage(String uri, int placeholderRes, ImageView iv) {
        loader(iv.getContext()).displayImage(resolve(uri), iv, options(placeholderRes));
    }

    public void loadImage(String uri, final OnImageLoadCallback callback) {
        loader(null).loadImage(resolve(uri), options(0), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.onLoaded(loadedImage);
                callback.onImageLoaded(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.onFailed();
            }
        });
    }

    private DisplayImageOptions options(int placeholderRes) {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
        if (placeholderRes != 0) {
            b.showImageOnLoading(placeholderRes).showImageForEmptyUri(placeholderRes).showImageOnFail(placeholderRes);
        }
        return b.build();
    }

    // "drawable://<name>" becomes "drawable://<id>", the only drawable form UIL reads.
    private String resolve(String uri) {
        return uri == null || !uri.startsWith(DRAWABLE) ? uri : DRAWABLE + drawableId(context, uri);
    }

    /** "drawable://<id>" or "drawable://<name>" to a resource id; 0 for anything else. */
    public static int drawableId(Context context, String uri) {
        if (uri == null || !uri.startsWith(DRAWABLE)) {
            return 0;
        }
        String name = uri.substring(DRAWABLE.length());
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
    }

    private synchronized ImageLoader loader(Context hint) {
        if (context == null) {
            context = currentApplication();
            if (context == null && hint != null) {
                context = hint.getApplicationContext();
            }
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context));
        }
        return loader;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
