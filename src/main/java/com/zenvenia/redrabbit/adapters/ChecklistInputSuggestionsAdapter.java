/*
 * Supplies comment suggestions from a String array to a list view. It overrides count, item lookup
 * and row creation so they read the array field that setData replaces, not the array handed to the
 * superclass. An empty string becomes a blank row with the controls background and no text. A
 * non-empty one shows its text on the theme's selectable background.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;

public class ChecklistInputSuggestionsAdapter extends ArrayAdapter<String> implements Filterable {

    private final Context context;
    private String[] suggestions;

    public ChecklistInputSuggestionsAdapter(@NonNull Context context, String[] suggestions) {
        super(context, R.layout.comment_suggestion_line_item, suggestions);
        this.context = context;
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions.length;
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return suggestions[position];
    }

    @NonNull
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SuggestionViewHolder holder;
        // A recycled row keeps its holder in its tag, so findViewById runs only when a row is
        // first inflated.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.comment_suggestion_line_item,null);
            holder = new SuggestionViewHolder();
            holder.suggestionText = view.findViewById(R.id.suggestion_text_view);
            view.setTag(holder);
        } else {
            holder = (SuggestionViewHolder)view.getTag();
        }

        String suggestion = suggestions[position];
        holder.suggestionText.setText(suggestion);
        // Both branches set the text visibility and the background, because a recycled row may
        // come from either kind of entry.
        if (suggestion.isEmpty()) {
            holder.suggestionText.setVisibility(View.GONE);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.controls_background));
        } else {
            holder.suggestionText.setVisibility(View.VISIBLE);

            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);

            view.setBackgroundResource(value.resourceId);
        }

        return view;
    }

    /**
     * Only the field is replaced, so the count and rows follow the new array while the superclass
     * keeps its original data.
     */
    public void setData(String[] data) {
        this.suggestions = data;
        notifyDataSetChanged();
    }

    static class SuggestionViewHolder {
        public TextView suggestionText;
    }

}
