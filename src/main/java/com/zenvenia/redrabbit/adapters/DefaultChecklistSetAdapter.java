/*
 * Feeds a spinner of default checklist sets, drawing the closed spinner and the open dropdown
 * differently. The closed view is a plain TextView built in code that holds only the set's name.
 * Each dropdown row is inflated from a layout showing the name and a spannable summary of the
 * set's items, with its views cached in a DropDownViewHolder stored as the row's tag. Items are
 * identified by their position in the given list.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;

import java.util.List;

public class DefaultChecklistSetAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private List<DefaultChecklistSet> checklistSets;

    public DefaultChecklistSetAdapter(Context context, List<DefaultChecklistSet> checklistSets) {
        this.context = context;
        this.checklistSets = checklistSets;
    }

    @Override
    public int getCount() {
        return this.checklistSets.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout root's layout_ attributes are not
            // applied. The holder is made only for new rows and read back from the tag below for
            // reused ones.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_default_checklist_set, null);

            DropDownViewHolder holder = new DropDownViewHolder();
            holder.nameText = convertView.findViewById(R.id.checklist_set_name);
            holder.itemsText = convertView.findViewById(R.id.checklist_set_items);

            convertView.setTag(holder);
        }
        DropDownViewHolder holder = (DropDownViewHolder) convertView.getTag();
        // Both fields are rewritten on every call, so a reused row shows only the set at this
        // position.
        DefaultChecklistSet checklistSet = this.checklistSets.get(position);

        holder.nameText.setText(checklistSet.getName());
        holder.itemsText.setText(checklistSet.getItemsSpannable(context));

        return convertView;
    }

    @Override
    public Object getItem(int i) {
        return checklistSets.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new TextView is built on every call rather than reusing view, styled with the app's
        // primary text colour.
        TextView textView = new TextView(context);

        // 8dp is converted to pixels for the screen's density and applied to the top, right and
        // bottom, but not the left.
        int padding = (int) TypeConversionUtils.convertDpToPixel(8f);
        textView.setPadding(0, padding, padding, padding);
        textView.setTextSize(18f);
        textView.setGravity(Gravity.LEFT);
        textView.setText(checklistSets.get(i).getName());
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

        return textView;
    }

    static class DropDownViewHolder {
        public TextView nameText;
        public TextView itemsText;
    }
}
