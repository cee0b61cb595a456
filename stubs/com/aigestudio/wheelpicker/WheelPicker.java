// Stand-in for aigestudio WheelPicker: a vertical wheel of items; dragging or tapping a row moves the current item.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    /**
     * Five rows show; the library's wheel shows seven by default and changes that through
     * setVisibleItemCount.
     */
    private static final int VISIBLE_ITEMS = 5;
    private final List<Object> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private final int touchSlop;
    private int selectedItemPosition;
    private int currentItemPosition;
    private float downY;
    private float offset;
    private boolean dragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setData(List data) {
        this.data.clear();
        if (data != null) this.data.addAll(data);
        selectedItemPosition = clamp(selectedItemPosition);
        currentItemPosition = clamp(currentItemPosition);
        requestLayout();
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /** Selects position and turns the wheel to it. */
    public void setSelectedItemPosition(int position) {
        selectedItemPosition = clamp(position);
        currentItemPosition = selectedItemPosition;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, data.size() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : data) widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        int w = (int) widest + getPaddingLeft() + getPaddingRight() + itemHeight;
        int h = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, cy - itemHeight / 2f, getWidth(), cy - itemHeight / 2f, paint);
        canvas.drawLine(0, cy + itemHeight / 2f, getWidth(), cy + itemHeight / 2f, paint);
        int shown = VISIBLE_ITEMS / 2 + 1 + (int) Math.abs(offset / itemHeight);
        for (int i = -shown; i <= shown; i++) {
            int index = currentItemPosition + i;
            if (index < 0 || index >= data.size()) continue;
            float y = cy + i * itemHeight + offset;
            float distance = Math.min(1f, Math.abs(y - cy) / (itemHeight * (VISIBLE_ITEMS / 2f)));
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(String.valueOf(data.get(index)), cx, y - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                offset = 0;
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    offset = event.getY() - downY;
                    invalidate();
                }
                return true;
            // The wheel snaps at once, with no fling or scroll animation and no
            // OnItemSelectedListener call; the library's wheel gives both.
            case MotionEvent.ACTION_UP:
                int steps = dragging ? Math.round(-offset / itemHeight) : Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                currentItemPosition = clamp(currentItemPosition + steps);
                offset = 0;
                dragging = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                dragging = false;
                invalidate();
                return true;
            default:
                return false;
        }
    }
}
