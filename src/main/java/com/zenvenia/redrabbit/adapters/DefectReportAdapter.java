/*
 * Shows a report's defects in a sticky-header list, one row per defect, grouped under location
 * headers. getHeaderId gives each defect the index of its location in the locations list, matched
 * ignoring case. getHeaderView labels that header with the defect's own location text. Rows are
 * recycled through a DefectViewHolder kept in the view's tag, and bind rewrites every field and
 * visibility so nothing carries over from a row's previous defect.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Defect;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DefectReportAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Defect> defects;
    private List<String> locations;

    /**
     * Both lists are kept as given; a defect's index in defects is its row position.
     */
    public DefectReportAdapter(Context context, List<Defect> defects, List<String> locations) {
        this.defects = defects;
        this.locations = locations;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return defects.size();
    }

    @Override
    public long getHeaderId(int position) {
        Defect defect = this.defects.get(position);
        // Must be non-null, as equalsIgnoreCase is called on it.
        String location = defect.getLocation();

        // The first case-insensitive match wins. With location "roof" and locations [Garage, Roof]
        // the id is 1; a location found nowhere yields -1.
        for (int i = 0; i < locations.size(); i++) {
            if (location.equalsIgnoreCase(locations.get(i))){
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.dialog_inspection_summary_list_location, parent, false);
            holder.locationText = convertView.findViewById(R.id.tv_location);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The label is the defect's own location string, so it keeps that defect's casing even
        // though the id was matched ignoring case.
        holder.setLabel(defects.get(position).getLocation());

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return defects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DefectViewHolder holder;
        View view;

        // A new row inflates the layout and caches its views; a recycled row takes its holder back
        // from the tag and keeps its views.
        if (convertView == null) {
            holder = new DefectViewHolder();
            view = inflater.inflate(R.layout.dialog_inspection_summary_list_item, parent, false);
            holder.itemText = view.findViewById(R.id.tv_item);
            holder.descriptionText = view.findViewById(R.id.tv_description);
            holder.commentsText = view.findViewById(R.id.tv_comments);
            holder.causeText = view.findViewById(R.id.tv_cause);
            holder.statusText = view.findViewById(R.id.tv_status);
            holder.createdOnText = view.findViewById(R.id.tv_created_on);
            holder.actionIcon = view.findViewById(R.id.iv_tba);

            view.setTag(holder);
        } else {
            holder = (DefectViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.bind(defects.get(position));

        return view;
    }

    private class HeaderViewHolder {
        TextView locationText;

        void setLabel(String name) {
            locationText.setText(name);
        }
    }

    private class DefectViewHolder {
        TextView itemText;
        TextView descriptionText;
        TextView commentsText;
        TextView causeText;
        TextView statusText;
        TextView createdOnText;

        ImageView actionIcon;

        void bind(Defect defect) {
            this.itemText.setText(defect.getItem());
            this.descriptionText.setText(defect.getDescription());
            this.commentsText.setText(defect.getComments());
            // The cause is inserted into the label_cause format string from resources.
            this.causeText.setText(String.format(context.getString(R.string.label_cause), defect.getCause()));
            this.statusText.setText(defect.getStatus());
            this.createdOnText.setText(defect.getFormattedCreatedOn());

            // Both branches set visibility explicitly because a recycled row may still carry the
            // previous defect's setting. Null and empty comments both hide the field.
            if (defect.getComments() == null || defect.getComments().isEmpty()) {
                commentsText.setVisibility(View.GONE);
            } else {
                commentsText.setVisibility(View.VISIBLE);
            }

            // The action icon follows the defect's action flag and is reset both ways for the same
            // reason.
            if (defect.isActionDefect()) {
                this.actionIcon.setVisibility(View.VISIBLE);
            } else {
                this.actionIcon.setVisibility(View.GONE);
            }
        }
    }

}
