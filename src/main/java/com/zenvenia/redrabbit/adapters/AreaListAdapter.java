/*
 * Binds a caller-owned list of areas to RecyclerView rows and forwards taps and long presses to
 * one listener. The list is kept by reference, so insertOrUpdateArea and removeArea change the
 * same list the owning screen uses for its own checks. Every change redraws the whole list.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Area;

import java.util.List;

/**
 * Rows of areas. It changes the list it was given, which its screen also reads.
 */
public class AreaListAdapter extends RecyclerView.Adapter<AreaListAdapter.AreaViewHolder> {

    public interface AreaItemListener {
        void onAreaSelected(Area area);

        void onAreaLongClick(Area area);
    }

    private final Context context;
    /**
     * Not copied: edits here are visible to whoever passed the list in, and outside edits show up
     * after the next notify.
     */
    private final List<Area> areas;
    /**
     * Must be set before any row is tapped, because the click handlers call it without a null
     * check.
     */
    private AreaItemListener listener;

    public AreaListAdapter(Context context, List<Area> areas) {
        this.context = context;
        this.areas = areas;
    }

    public void setAreaItemListener(AreaItemListener listener) {
        this.listener = listener;
    }

    /** Replaces the row of the area with the same instance or UUID, or adds the area at the end. */
    public void insertOrUpdateArea(Area area) {
        for (int i = 0; i < areas.size(); i++) {
            Area row = areas.get(i);
            // Identity is checked first, so an area with no UUID still matches itself. A row with
            // a null UUID never matches by UUID. For example, a renamed area passed back as the
            // same object replaces its own row instead of being appended.
            if (row == area || (row.getUuid() != null && row.getUuid().equals(area.getUuid()))) {
                areas.set(i, area);
                // Redraws every row because the position of the change is not tracked.
                notifyDataSetChanged();
                return;
            }
        }
        areas.add(area);
        notifyDataSetChanged();
    }

    public void removeArea(Area area) {
        // List.remove drops the first element that Area.equals matches. If none matches, the list
        // stays the same but the rows are still redrawn.
        areas.remove(area);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AreaViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_area, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AreaViewHolder holder, int position) {
        final Area area = areas.get(position);
        holder.name.setText(area.getName());
        // The area is captured when the row is bound; notifyDataSetChanged rebinds rows, so the
        // captured area stays current.
        holder.itemView.setOnClickListener(v -> listener.onAreaSelected(area));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onAreaLongClick(area);
            // Returning true consumes the long press, so no normal click fires after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    static class AreaViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        AreaViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.area_name);
        }
    }
}
