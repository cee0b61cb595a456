package com.ss.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtil {

    /**
     * Scales src to cover w×h and cuts a w×h window from it. x and y (0..1) place the window
     * within the overflow: 0 keeps the left/top edge, 0.5 centres, 1 keeps the right/bottom edge.
     * flag is not read (callers pass 0).
     */
    public static Bitmap crop(Bitmap src, int w, int h, float x, float y, int flag) {
        if (src == null || w <= 0 || h <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return null;
        }
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        float dx = (w - src.getWidth() * scale) * clamp(x);
        float dy = (h - src.getHeight() * scale) * clamp(y);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
