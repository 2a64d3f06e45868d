/*
 * RecyclerView that swaps visibility with a separate empty-state view based on the adapter's item
 * count. An adapter data observer feeds inserts, removals and full changes into updateEmptyView,
 * and setAdapter moves that observer from the old adapter to the new one before refreshing.
 * Nothing happens until both an empty view and an adapter are set.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class StateRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Move and item-range-change notifications are not overridden, so they leave visibility
     * unchanged.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    @Override
    public void setAdapter(Adapter adapter){
        // Unregistering first stops a replaced adapter from still toggling this view's visibility.
        if(getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        if(adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);

        updateEmptyView();
    }

    public StateRecyclerView(Context context) {
        super(context);
    }

    /**
     * Setting the view does not refresh visibility by itself; that waits for the next adapter set
     * or data notification.
     */
    public void setEmptyView(View view){
        emptyView = view;
    }

    public void updateEmptyView(){
        if(emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            // With zero items the list becomes GONE and the empty view VISIBLE; with one or more,
            // the reverse.
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }


    public StateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
