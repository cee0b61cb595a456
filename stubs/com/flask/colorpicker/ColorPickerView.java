// Stand-in for flask colorpicker: a palette (hue across, white to pure hue to black down) where touch picks the colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private final List<OnColorChangedListener> listeners = new ArrayList<>();
    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private float hue;
    private float row;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setColor(Color.WHITE);
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        listeners.add(listener);
    }

    public int getSelectedColor() {
        return color;
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /** Shows color as selected and places the marker on its palette position. */
    public void setColor(int color, boolean callListeners) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        row = hsv[2] >= 1f ? hsv[1] / 2f : 1f - hsv[2] / 2f;
        changed(color, callListeners);
    }

    private void changed(int newColor, boolean callListeners) {
        boolean differs = newColor != color;
        color = newColor;
        invalidate();
        if (callListeners && differs) {
            for (OnColorChangedListener l : new ArrayList<>(listeners)) l.onColorChanged(newColor);
        }
    }

    /** The palette colour at hue h and row r (0 white, 0.5 full hue, 1 black). */
    static int colorAt(float h, float r) {
        return r < 0.5f ? Color.HSVToColor(new float[]{h, r * 2f, 1f}) : Color.HSVToColor(new float[]{h, 1f, (1f - r) * 2f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(Math.min(size, w), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    /**
     * Draws a rectangular hue-by-shade palette with a ring marker, unlike the library, which draws
     * a colour wheel.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, huePaint);
        canvas.drawRect(0, 0, w, h, shadePaint);
        markerPaint.setColor(row < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hue / 360f * w, row * h, 8 * getResources().getDisplayMetrics().density, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) return false;
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        hue = Math.max(0f, Math.min(359.99f, event.getX() / getWidth() * 360f));
        row = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        changed(colorAt(hue, row), true);
        return true;
    }
}
