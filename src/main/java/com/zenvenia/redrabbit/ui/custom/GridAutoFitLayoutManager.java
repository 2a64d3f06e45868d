/*
 * A GridLayoutManager that sets the span count to how many fixed-width columns fit across the
 * available width in vertical orientation, or the available height in horizontal orientation. The
 * count is recomputed on the next layout only after the column width changes.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    private boolean spanCountDirty = true;
    private int columnWidth;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        /* Initially set spanCount to 1, will be changed automatically later. */
        super(context, 1);
        setColumnWidth(resolveColumnWidth(context, columnWidth));
    }

    private int resolveColumnWidth(Context context, int src) {
        // A zero or negative width falls back to 48dp converted to pixels for the current display.
        if (src <= 0) {
            // Fall back to 48dp when no column width is given
            src = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
        }
        return src;
    }

    private void setColumnWidth(int newColumnWidth) {
        // Ignores non-positive or unchanged widths, so only a real change forces a recount.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            spanCountDirty = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (spanCountDirty && columnWidth > 0) {
            int totalSpace;
            int paddingSpace;

            if (getOrientation() == VERTICAL) {
                totalSpace = getWidth() - getPaddingRight();
                paddingSpace = getPaddingLeft();
            }
            else {
                totalSpace = getHeight() - getPaddingTop();
                paddingSpace = getPaddingBottom();
            }

            // Available space is the size minus both paddings. With a width of 1080, 16 px of
            // padding on each side and 200 px columns, (1064 - 16) / 200 = 5 spans. Math.max keeps
            // at least one span, and if the first layout sees a size of 0 the count stays 1 until
            // the column width changes.
            int spanCount = Math.max(1, (totalSpace - paddingSpace) / columnWidth);
            setSpanCount(spanCount);
            spanCountDirty = false;
        }

        super.onLayoutChildren(recycler, state);
    }
}
