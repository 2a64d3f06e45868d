/*
 * Lists properties by reference and landlord name, keeping one row per property UUID. addProperty
 * either replaces a matching row in place or puts a new one at the top. Row clicks resolve the
 * holder's current adapter position into the list before calling the listener.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Property;

import java.util.ArrayList;
import java.util.List;

public class PropertyListAdapter extends RecyclerView.Adapter<PropertyListAdapter.PropertyViewHolder> {
    private List<Property> properties;
    private LayoutInflater inflater;
    /**
     * The constructor does not set this, so callers must supply it through
     * setPropertyItemListener.
     */
    private PropertyItemListener listener;

    public PropertyListAdapter(Context context, List<Property> properties) {
        this.properties = properties;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A linear scan by UUID, so cost grows with list size. Example: with [A, B], adding B' with
     * B's UUID replaces row 1 and notifies a change there, while adding C inserts it at row 0 to
     * give [C, A, B].
     */
    public void addProperty(final Property property) {
        int position = -1;
        int itemCount = properties.size();
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getPropertyUUID().equals(property.getPropertyUUID())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            properties.add(0, property);
            // itemCount was captured before the add, so a first insert into an empty list rebinds
            // everything instead of notifying a single insert.
            if (itemCount == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemInserted(0);
            }
        } else {
            properties.set(position, property);
            notifyItemChanged(position);
        }
    }

    public void clearPropertyListResult() {
        // Swaps in a fresh list rather than clearing the old one, so from here on the list passed
        // to the constructor no longer backs the rows.
        properties = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return properties.size();
    }

    public void setPropertyItemListener(PropertyItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PropertyViewHolder holder, int position) {
        holder.bind(properties.get(position));
    }

    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_property, parent, false);
        return new PropertyViewHolder(view);
    }

    class PropertyViewHolder extends RecyclerView.ViewHolder {
        private TextView referenceView, landlordNameView;

        PropertyViewHolder(View view) {
            super(view);

            referenceView = view.findViewById(R.id.property_reference);
            landlordNameView = view.findViewById(R.id.landlord_full_name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time because inserts at row 0 shift rows
                    // after binding. The listener must be set through setPropertyItemListener
                    // before rows are clicked. A row without a position yet is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    listener.onPropertySelected(properties.get(getAdapterPosition()));
                }
            });
        }

        void bind(Property property) {
            referenceView.setText(property.getPropertyReference());
            landlordNameView.setText(property.getLandlordFullName());
        }
    }

    public interface PropertyItemListener {
        void onPropertySelected(Property property);
    }
}
