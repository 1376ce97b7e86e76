// Stand-in for AigeStudio's WheelPicker (com.aigestudio.wheelpicker), which no registry here serves: a
// View that shows its items as text, the selected one in the middle with two neighbours above and below.
// The user picks an item by dragging the wheel or by tapping a neighbour; when a touch ends on another
// item, the OnItemSelectedListener hears of it. setSelectedItemPosition selects without telling it.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WheelPicker extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /** Rows shown: the selected item and two neighbours on each side. */
    private static final int VISIBLE_ROWS = 5;
    private static final int COLOR_SELECTED = 0xff212121;
    private static final int COLOR_OTHER = 0xff9e9e9e;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private List<?> data = Collections.emptyList();
    private int selected;
    // cyclic unless turned off: the callers turn it off only for the wheels that must not wrap (ages,
    // genders), and this stand-in reads no XML attributes
    private boolean cyclic = true;
    private OnItemSelectedListener listener;
    private float downY;
    private int downPosition;
    private boolean dragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setData(List data) {
        this.data = data == null ? Collections.emptyList() : new ArrayList<Object>(data);
        selected = Math.max(0, Math.min(selected, this.data.size() - 1));
        requestLayout();
        invalidate();
    }

    public List getData() {
        return Collections.unmodifiableList(data);
    }

    /** Whether the first item follows the last one. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** A position outside the data is ignored. */
    public void setSelectedItemPosition(int position) {
        if (position < 0 || position >= data.size()) return;
        selected = position;
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    private float rowHeight() {
        return paint.getTextSize() * 2f;
    }

    /** The item position `offset` rows away from the selected one, or -1 if there is none. */
    private int positionAt(int offset) {
        int size = data.size();
        if (size == 0) return -1;
        int position = selected + offset;
        if (cyclic) return ((position % size) + size) % size;
        return position >= 0 && position < size ? position : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : data) widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        int width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(rowHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        for (int offset = -VISIBLE_ROWS / 2; offset <= VISIBLE_ROWS / 2; offset++) {
            int position = positionAt(offset);
            if (position < 0) continue;
            paint.setColor(offset == 0 ? COLOR_SELECTED : COLOR_OTHER);
            canvas.drawText(String.valueOf(data.get(position)), centerX, centerY + offset * rowHeight() + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downPosition = selected;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - event.getY();
                if (Math.abs(dy) > touchSlop) dragging = true;
                if (dragging) moveTo(downPosition, Math.round(dy / rowHeight()));
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // a tap on a row above or below the middle picks that row's item
                    int row = Math.round((event.getY() - getHeight() / 2f) / rowHeight());
                    moveTo(downPosition, Math.max(-VISIBLE_ROWS / 2, Math.min(VISIBLE_ROWS / 2, row)));
                    performClick();
                }
                if (selected != downPosition && listener != null) listener.onItemSelected(this, data.get(selected), selected);
                return true;
            case MotionEvent.ACTION_CANCEL:
                selected = downPosition;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** Selects the item `steps` rows from `from`; a wheel that is not cyclic stops at its ends. */
    private void moveTo(int from, int steps) {
        int size = data.size();
        int position = from + steps;
        selected = cyclic ? ((position % size) + size) % size : Math.max(0, Math.min(size - 1, position));
        invalidate();
    }
}
