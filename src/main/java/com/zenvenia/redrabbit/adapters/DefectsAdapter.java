/*
 * Drives an expandable list of defects grouped by location. Each group is a location string, and
 * its children are the defects stored under that exact string in the map. Group rows carry an add
 * button and child rows a checkbox for the defect's action flag; both report through
 * DefectAdapterCallback, which setCallback must supply before either is tapped. Child rows are
 * coloured by whether the defect belongs to the current inspection, so updateInspection changes
 * those colours. The list and map are held by reference, and removeDefect edits the map's lists in
 * place.
 */
package com.zenvenia.redrabbit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;

import java.util.List;
import java.util.Map;

public class DefectsAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Keys must match the entries of locations exactly, since getChild and getChildrenCount fetch
     * lists with map.get.
     */
    private Map<String, List<Defect>> defectsByLocation;
    private List<String> locations;
    private Inspection inspection;

    private DefectAdapterCallback callback;

    public interface DefectAdapterCallback {
        void addDefectFromLocation(String location);
        void setDefectActionFlag(Defect defect);
    }

    public DefectsAdapter(Activity context,
                          List<String> locations,
                          Map<String, List<Defect>> defects,
                          Inspection inspection) {

        this.context = context;
        // Kept by reference, so removals made by removeDefect show in the caller's map as well.
        this.defectsByLocation = defects;
        this.locations = locations;
        this.inspection = inspection;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group position selects the location key, and the child position indexes that
        // location's list.
        return this.defectsByLocation.get(this.locations.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // Fetched before the holder so the bindings below and the listener's closure both refer to
        // this row's defect.
        final Defect defect = (Defect) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_defect_child, null);

            holder = new ChildViewHolder();
            holder.itemText = convertView.findViewById(R.id.item);
            holder.descriptionText = convertView.findViewById(R.id.description);
            holder.createdOnText = convertView.findViewById(R.id.created_on);
            holder.flagCheckBox = convertView.findViewById(R.id.flag_defect);
            holder.fixedIcon = convertView.findViewById(R.id.fixed);
            holder.statusIndicator = convertView.findViewById(R.id.status_indicator);
            // Holders are tagged under their layout's resource id, as setTag(int, Object) needs an
            // app resource id. Group and child holders use different keys.
            convertView.setTag(R.layout.list_item_defect_child, holder);

        } else {
            holder = (ChildViewHolder) convertView.getTag(R.layout.list_item_defect_child);
        }

        holder.itemText.setText(defect.getItem());
        holder.descriptionText.setText(defect.getDescription());
        holder.createdOnText.setText(defect.getFormattedCreatedOn());

        // check if current inspectionUUID matches defect's inspectionUUID. If they do not, defect is from before.
        if (!defect.getInspectionUUID().equals(this.inspection.getInspectionUUID())) {
            // Reached when the defect's inspectionUUID differs from the current inspection's.
            // equals is called on the defect's UUID, so that UUID must be non-null.
            holder.statusIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.indicator_existing_color));
        } else {
            holder.statusIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.indicator_new_color));
        }

        // clear the previous listener before attaching a new one
        holder.flagCheckBox.setOnCheckedChangeListener(null);

        // A new listener per bind captures this row's defect, so a recycled checkbox flags the
        // defect now shown rather than the one it showed before.
        holder.flagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // The flag is set on the Defect object itself, shared with the map, before the
                    // callback hears of it.
                    defect.setActionDefect(true);
                } else {
                    defect.setActionDefect(false);
                }

                // notify the callback of the changed action flag
                callback.setDefectActionFlag(defect);
            }
        });

        // The constant comes first, so a null status counts as not fixed; matching ignores case.
        if ("Fixed".equalsIgnoreCase(defect.getStatus())) {
            // show fixed icon if defect has been fixed, and hide checkbox
            holder.fixedIcon.setVisibility(View.VISIBLE);
            holder.flagCheckBox.setVisibility(View.GONE);

        } else {
            // show checkbox if defect has not been fixed, and hide fixed icon
            holder.flagCheckBox.setVisibility(View.VISIBLE);
            // Only unfixed defects have their checkbox state set from the action flag; fixed ones
            // hide the box instead.
            holder.flagCheckBox.setChecked((defect.isActionDefect()));

            holder.fixedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range group, such as -1, reports no children instead of reaching the lookup
        // below.
        if (groupPosition < 0 || groupPosition >= this.defectsByLocation.size()) {
            return 0;
        }

        return this.defectsByLocation.get(this.locations.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.locations.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return this.locations.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String location = (String) getGroup(groupPosition);
        GroupViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_defect_parent, null);
            holder = new GroupViewHolder();

            holder.locationText = convertView.findViewById(R.id.location);
            holder.addDefectButton = convertView.findViewById(R.id.add_defect);

            convertView.setTag(R.layout.list_item_defect_parent, holder);

        } else {
            holder = (GroupViewHolder) convertView.getTag(R.layout.list_item_defect_parent);
        }

        holder.locationText.setText(location);
        // A focusable button inside a group row would take the row's touches, so it is made
        // non-focusable to let the row still expand and collapse.
        holder.addDefectButton.setFocusable(false);
        // Set on every bind so a recycled group row adds defects at the location it now shows.
        holder.addDefectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ask the callback to add a defect at this location
                callback.addDefectFromLocation(location);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when defects are removed, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void removeDefect(Defect defect) {
        // The defect's group is found ignoring case, as the groups are built. The defect is
        // removed by equality.
        for (String location : this.locations) {
            // Every location matching ignoring case is visited, so the defect is removed from each
            // such list that holds an equal element.
            if (location.equalsIgnoreCase(defect.getLocation())) {
                this.defectsByLocation.get(location).remove(defect);
            }
        }
        // Redraws so group counts and child rows reflect the edited lists.
        this.notifyDataSetChanged();
    }

    public void setCallback(DefectAdapterCallback callback) {
        this.callback = callback;
    }

    public void updateInspection(Inspection inspection) {
        this.inspection = inspection;
        // Redrawing recomputes each child's indicator colour against the new inspection's UUID.
        this.notifyDataSetChanged();
    }

    private class GroupViewHolder {
        TextView locationText;
        ImageButton addDefectButton;
    }

    private class ChildViewHolder {
        TextView itemText;
        TextView descriptionText;
        TextView createdOnText;
        CheckBox flagCheckBox;
        ImageView fixedIcon;
        View statusIndicator;
    }
}
