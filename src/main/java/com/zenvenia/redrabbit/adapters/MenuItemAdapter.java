/*
 * Shows menu items in a RecyclerView, binding each item's title and description into an inflated
 * row and passing row taps to an optional listener. Each view holder remembers the item it last
 * bound, so a click reports that item without looking up a position.
 */
package com.zenvenia.redrabbit.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.MenuItem;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {
    private List<MenuItem> items;
    /**
     * Every holder reads this at click time, so setListener takes effect for rows already on
     * screen; null means taps are ignored.
     */
    private ItemListener listener;

    public MenuItemAdapter(List<MenuItem> items, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_inspection_modal_menu, parent, false));
    }

    public interface ItemListener {
        void onItemClick(MenuItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title, description;
        /**
         * setData replaces this on every bind, and holders are recycled, so it always tracks the
         * row's current item.
         */
        public MenuItem item;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            title = itemView.findViewById(R.id.menu_item_title);
            description = itemView.findViewById(R.id.menu_item_description);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onItemClick(item);
        }

        public void setData(MenuItem item) {
            this.item = item;

            title.setText(item.getTitle());
            description.setText(item.getDescription());
        }
    }
}
