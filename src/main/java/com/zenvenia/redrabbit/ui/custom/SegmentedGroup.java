package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segmented radio group, which can also be set without telling its listener.
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

    private OnCheckedChangeListener listener;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /** Checks the button, or clears the group for NO_ID, without calling the listener. */
    public void checkSilently(int id) {
        super.setOnCheckedChangeListener(null);
        if (id == NO_ID) {
            clearCheck();
        } else {
            check(id);
        }
        super.setOnCheckedChangeListener(listener);
    }
}
