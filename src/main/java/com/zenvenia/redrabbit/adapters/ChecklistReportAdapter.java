/*
 * Lists a report's checklist items and then its signatures in one flat list for a sticky-header
 * ListView. The combined list keeps every checklist item ahead of every signature, which lets
 * getHeaderId index checklistItems by position. Checklist items are grouped under the index of
 * their matching Area, and all signatures under the shared id 422, which getHeaderView turns into
 * a "Signatures" label. Taps on a signature's delete button or an item's photos button go to the
 * ChecklistReportCallback, which must be set before either can be tapped. Signatures can be
 * deleted only while reportStatus equals "Allocated", ignoring case.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Signature;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChecklistReportAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ChecklistItem> checklistItems;
    private List<Area> areas;
    /**
     * Checklist items come first, then signatures. With 2 items and 1 signature, positions 0 and 1
     * are items and position 2 is the signature.
     */
    private List<Object> items = new ArrayList<>();

    private ChecklistReportCallback callback;
    /**
     * Compared with equalsIgnoreCase in getView, so it must be non-null whenever a signature row
     * is drawn.
     */
    private String reportStatus;

    public ChecklistReportAdapter(Context context, List<ChecklistItem> checklistItems, List<Area> areas, List<Signature> signatures, String reportStatus) {
        this.areas = areas;
        this.checklistItems = checklistItems;
        this.reportStatus = reportStatus;

        items.addAll(checklistItems);
        items.addAll(signatures);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getHeaderId(int position) {
        Object item = items.get(position);

        if (item instanceof Signature) {
            return 422;

        } else {
            // This works because checklist items fill the start of items, so a non-signature
            // position is also its index in checklistItems.
            ChecklistItem checklistItem = checklistItems.get(position);

            String area = checklistItem.getArea();

            // first try to set the group header with the area based on the "area" field.
            // If this value is blank, however, use the area based on the area UUID field.
            if (area!=null && !area.isEmpty()) {
                // Returns the index of the first Area whose name matches, ignoring case. With area
                // "kitchen" and areas [Bathroom, Kitchen] the id is 1.
                for (int i = 0; i < areas.size(); i++) {
                    Area areaObj = areas.get(i);
                    if (area.equalsIgnoreCase(areaObj.getName())){
                        return i;
                    }
                }

            } else {
                // Used only when the name is null or empty. The UUID must then be non-null, since
                // equalsIgnoreCase is called on it.
                String areaUUID = checklistItem.getAreaUUID();
                for (int i = 0; i < areas.size(); i++) {
                    Area areaObj = areas.get(i);
                    if (areaUUID.equalsIgnoreCase(areaObj.getUuid())){
                        return i;
                    }
                }
            }

            // if no header can be found, return -1
            return -1;
        }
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

        // Header ids are area indices, 422 or -1, and all of them fit in an int.
        int headerId = (int) getHeaderId(position);

        if (headerId == 422) {
            holder.setLabel("Signatures");

        } else {
            // An item of no known area (-1) gets a blank header.
            holder.setLabel(headerId < 0 ? "" : this.areas.get(headerId).getName());
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface ChecklistReportCallback {
        void onDeleteSignature(Signature signature, int index);
        void onViewPhotos(List<Image> photos);
    }

    public void removeSignature(Signature signatureToRemove, int signatureIndex) {
        // Removes the first element equal to the signature and redraws. checklistItems is
        // untouched, so item positions still line up with it.
        this.items.remove(signatureToRemove);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // Each call inflates a new row rather than reusing convertView, so settings such as a
        // hidden delete button never carry into another row.
        if (this.items.get(position) instanceof Signature) {
            final SignatureViewHolder holder = new SignatureViewHolder();
            view = inflater.inflate(R.layout.dialog_inspection_summary_signature, parent, false);
            holder.signatureImage = view.findViewById(R.id.signature_image);
            holder.deleteButton = view.findViewById(R.id.signature_delete_button);
            view.setTag(holder);

            final Signature signature = (Signature) this.items.get(position);

            // When the status differs, the button is hidden and gets no listener, so no deletion
            // can be requested from this row.
            if (reportStatus.equalsIgnoreCase("Allocated")) {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is this row's index in the combined list, not among signatures.
                        // With 2 checklist items, the first signature reports index 2.
                        callback.onDeleteSignature(signature, position);
                    }
                });

            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            holder.bind(signature);

        } else {
            final ChecklistItemViewHolder holder = new ChecklistItemViewHolder();
            view = inflater.inflate(R.layout.dialog_inspection_summary_checklist_item, parent, false);
            holder.itemName = view.findViewById(R.id.checklist_item);
            holder.condition = view.findViewById(R.id.condition);
            holder.comments = view.findViewById(R.id.comments);
            holder.toBeActioned = view.findViewById(R.id.to_be_actioned);
            holder.photosButton = view.findViewById(R.id.photos_action);
            view.setTag(holder);

            final ChecklistItem item = (ChecklistItem) items.get(position);

            holder.photosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands over the item's photo list as returned by getPhotos at tap time.
                    callback.onViewPhotos(item.getPhotos());
                }
            });

            holder.bind(item);
        }

        return view;
    }

    private class HeaderViewHolder {
        TextView locationText;

        void setLabel(String name) {
            locationText.setText(name);
        }
    }

    private class ChecklistItemViewHolder {
        TextView itemName;
        TextView condition;
        TextView comments;
        ImageView toBeActioned;
        ImageButton photosButton;

        void bind(ChecklistItem checklistItem) {
            itemName.setText(checklistItem.getItem());
            condition.setText(checklistItem.getCondition(context));
            comments.setText(checklistItem.getCommentsSpan(context));
            // INVISIBLE rather than GONE keeps the button's space in the layout. getPhotos must be
            // non-null here, since size() is called on it.
            photosButton.setVisibility(checklistItem.getPhotos().size() > 0 ? View.VISIBLE : View.INVISIBLE);

            // The to-be-actioned icon shows only for a non-empty recommendation; null and empty
            // both hide it.
            toBeActioned.setVisibility(checklistItem.getRecommendation() == null || checklistItem.getRecommendation().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private class SignatureViewHolder {
        ImageView signatureImage;
        Button deleteButton;

        void bind(Signature signature) {
            if (signature.getSignature() != null) {
                // The signature is held as a Base64 string, and the decoded bytes go to Glide to
                // be turned into an image. Malformed Base64 makes decode throw
                // IllegalArgumentException, and a null signature leaves the image view empty.
                byte[] decoded = Base64.decode(signature.getSignature(), Base64.DEFAULT);
                Glide.with(context)
                        .load(decoded)
                        .into(signatureImage);

            }
        }
    }

    public void setChecklistReportCallback(ChecklistReportCallback callback) {
        this.callback = callback;
    }

}
