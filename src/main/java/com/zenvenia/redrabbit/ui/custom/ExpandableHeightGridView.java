/*
 * A GridView that measures itself at the full height of all its rows instead of scrolling
 * internally, and writes that height into its layout params.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Measure with the largest possible height so every row is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);

        // Storing the measured height in the layout params keeps that height on later layout
        // passes.
        getLayoutParams().height = getMeasuredHeight();
    }
}
