/*
 * Square-cell grid: setAdapter reuses existing children as convert views, inserts any new view the
 * adapter returns, trims extra children, and asks for layout; onMeasure and onLayout then place
 * child i at column i % 3, row i / 3. The cell side is a third of the width, rounded down, so up
 * to 2 px on the right stay empty.
 */
package cn.brimetec.chat.moment.third.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the adapter's cells out in three columns of squares; a single cell takes the whole width.
 */
public class NineGridView extends ViewGroup {
    public interface NineGridAdapter<T> {
        View getView(int position, View convertView);

        T getItem(int position);

        int getCount();
    }

    private NineGridAdapter<?> adapter;

    public NineGridView(Context context) {
        super(context);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(NineGridAdapter<?> adapter) {
        this.adapter = adapter;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Beyond the current children there is nothing to reuse, so the adapter gets null.
            View convertView = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, convertView);
            // When the adapter returns a different view, the old child shifts to i + 1, where it
            // is offered as the next convert view or trimmed below.
            if (view != convertView) {
                addView(view, i);
            }
        }
        // E.g. 9 children and 4 items removes 5 views starting at index 4.
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        requestLayout();
    }

    private int cellSize(int width) {
        // With exactly one item the grid is one full-width square, e.g. width 900 gives one 900 px
        // cell instead of 300.
        return adapter != null && adapter.getCount() == 1 ? width : width / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width);
        // Rounds up to whole rows: 3 children give 1 row, 4 give 2, 0 give a zero height.
        int rows = (getChildCount() + 2) / 3;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, rows * cell);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the laid-out width so cells match the size given to the children in onMeasure.
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            int left = (i % 3) * cell;
            int top = (i / 3) * cell;
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
