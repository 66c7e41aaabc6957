/*
 * Renders a fixed number of TextView rows; the middle row shows the selected adapter item, the
 * rows around it show its neighbours in the hint colour, and two divider lines frame the middle
 * row. Dragging moves the selection by one item per row height travelled, and a tap without
 * movement selects the tapped row. Settings that change row size rebuild the rows, while the
 * others only rewrite their text and colours. Each change of index made by touch is reported to
 * the listener.
 */
package com.cylanex.sdk.core.widget.wheelview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.cylanex.sdk.core.widget.wheelview.listener.OnItemSelectedListener;

/**
 * 单个滚轮：竖直排列若干行，中间一行为选中项，上下拖动或点击某行切换
 */
public class WheelView extends LinearLayout {
    private final Paint dividerPaint = new Paint();
    private final int touchSlop;
    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Index into the adapter, kept within 0..count-1 or wrapped around when cycle is on.
     */
    private int currentItem;
    private int visibleCount = 5;
    private int textSize = 16;
    private float lineSpacingMultiplier = 2.0f;
    private int textColor = Color.WHITE;
    private int textColorHint = Color.GRAY;
    private int textGravity = Gravity.CENTER;
    private boolean cycle;
    private String label = "";
    /**
     * Pixel height of each row, set in buildRows and used for drag steps, tap hit-testing and the
     * divider positions.
     */
    private int rowHeight;
    private float downY, lastY;
    private boolean moved;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dividerPaint.setColor(Color.GRAY);
        buildRows();
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        this.currentItem = 0;
        refreshRows();
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int index) {
        // Requires an adapter; an empty one leaves the index at 0, and the listener is not
        // notified.
        currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        refreshRows();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setTextSize(int sp) {
        this.textSize = sp;
        buildRows();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
        buildRows();
    }

    public void setItemsVisibleCount(int count) {
        this.visibleCount = count;
        buildRows();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        refreshRows();
    }

    public void setTextColorHint(int color) {
        this.textColorHint = color;
        refreshRows();
    }

    public void setTextGravity(int gravity) {
        this.textGravity = gravity;
        refreshRows();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
        refreshRows();
    }

    public void setLabel(String label) {
        this.label = label;
        refreshRows();
    }

    /**
     * Rows are the text size in pixels times the multiplier: 16sp at density 3 is 48px, times 2.0
     * gives 96px.
     */
    private void buildRows() {
        removeAllViews();
        float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        rowHeight = (int) (textPx * lineSpacingMultiplier);
        for (int i = 0; i < visibleCount; i++) {
            TextView row = new TextView(getContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            row.setSingleLine(true);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        }
        refreshRows();
    }

    private void refreshRows() {
        int count = adapter != null ? adapter.getItemsCount() : 0;
        int center = visibleCount / 2;
        for (int i = 0; i < getChildCount(); i++) {
            TextView row = (TextView) getChildAt(i);
            // Row i shows the item i - center away from the selection; with 5 rows center is 2, so
            // at item 7 the rows show items 5 to 9.
            int position = currentItem + i - center;
            if (cycle && count > 0) {
                // Wraps negative positions as well: with 10 items, -1 becomes 9 and 11 becomes 1.
                position = ((position % count) + count) % count;
            }
            // Without cycle, positions out of range show an empty row, and the label is appended
            // to every item that is shown.
            row.setText(position >= 0 && position < count ? getItemText(position) + label : "");
            row.setTextColor(i == center ? textColor : textColorHint);
            row.setGravity(textGravity | Gravity.CENTER_VERTICAL);
        }
        invalidate();
    }

    private String getItemText(int position) {
        Object item = adapter.getItem(position);
        if (item instanceof IWheelViewItemCallback) {
            return ((IWheelViewItemCallback) item).createWheelPreviewText();
        }
        return String.valueOf(item);
    }

    /**
     * Clamps or wraps the new index, and refreshes and notifies only when it differs from the
     * current one.
     */
    private void moveBy(int delta) {
        int count = adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int index = currentItem + delta;
        index = cycle ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            currentItem = index;
            refreshRows();
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(index);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                moved = false;
                // Keeps parents from intercepting, so a drag on the wheel is not taken over by
                // them.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                // Counts whole rows since lastY: with 96px rows, a 200px drag down gives 2 steps
                // and moves the selection back by 2, while lastY advances only 192px so the
                // remaining 8px carry over.
                int steps = (int) ((event.getY() - lastY) / rowHeight);
                if (steps != 0) {
                    lastY += steps * rowHeight;
                    moveBy(-steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // With 5 rows of 96px, a tap at y 300 lands in row 3, so the selection moves
                    // forward by 1.
                    moveBy((int) (event.getY() / rowHeight) - visibleCount / 2);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With 5 rows of 96px, the lines fall at y 192 and y 288, the top and bottom of the middle
        // row.
        int top = (visibleCount / 2) * rowHeight;
        canvas.drawLine(0, top, getWidth(), top, dividerPaint);
        canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, dividerPaint);
    }
}
