/*
 * Adds a loading state to StateRecyclerView. While loading, the empty view shows only its progress
 * indicator and the list is hidden. The base class's own choice between list and empty view is
 * held off until loading ends. The empty view's title, message and image can be set by the screen.
 * setEmptyView must be called before any other method here, because they all look up views inside
 * it.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;

/**
 * A StateRecyclerView whose empty view (layout view_empty_state) also shows a loading state and
 * takes its image, title and message from the screen.
 */
public class LoadingStateRecyclerView extends StateRecyclerView {

    /**
     * Kept so the loading state and the setters can reach the child views of the empty view.
     */
    private View emptyView;
    private boolean loading;

    public LoadingStateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEmptyView(View view) {
        emptyView = view;
        super.setEmptyView(view);
    }

    @Override
    public void updateEmptyView() {
        // While loading, data changes must not swap the spinner back for the list or the empty
        // text.
        if (!loading) {
            super.updateEmptyView();
        }
    }

    /** While loading, the empty view shows only its progress indicator, in place of the list. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        int content = loading ? View.GONE : View.VISIBLE;
        emptyView.findViewById(R.id.empty_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        emptyView.findViewById(R.id.empty_image).setVisibility(content);
        emptyView.findViewById(R.id.empty_title).setVisibility(content);
        emptyView.findViewById(R.id.empty_message).setVisibility(content);
        // Loading forces the empty view on and the list off, whatever the item count.
        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        } else {
            // Once loading ends, the base class again shows either the list or the empty view,
            // based on the data.
            updateEmptyView();
        }
    }

    public void setEmptyTitle(String title) {
        ((TextView) emptyView.findViewById(R.id.empty_title)).setText(title);
    }

    public void setEmptyMessage(String message) {
        ((TextView) emptyView.findViewById(R.id.empty_message)).setText(message);
    }

    public void setEmptyImage(Context context, int drawableRes) {
        ((ImageView) emptyView.findViewById(R.id.empty_image)).setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
