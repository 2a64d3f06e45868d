/*
 * Shows checklist items in a RecyclerView with a single tracked open row, held in expandedPosition
 * and expandedState, which the adapter and its view holders both read and write. On each bind a
 * row compares its position with expandedPosition: if they match it takes on expandedState,
 * otherwise it collapses. Opening another row asks the adapter to rebind the one open before, so
 * it closes. Option choices and button taps change the ChecklistItem in place and report through
 * ChecklistItemCallback, which is used without a null check, so it has to be set before rows
 * respond to taps. In the PHOTOS state a row builds a nested image grid whose column width comes
 * from the first measured row width.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.ui.custom.EllipsizingTextView;
import com.zenvenia.redrabbit.ui.custom.ExpandableChecklistItemView;
import com.zenvenia.redrabbit.ui.custom.GridAutoFitLayoutManager;
import com.zenvenia.redrabbit.ui.custom.SegmentedGroup;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;

import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ChecklistItemViewHolder> {

    private static final String LOG_TAG = LogUtils.makeLogTag("ChecklistAdapter");

    /**
     * Stored when the adapter is attached and used by the row expand listener to scroll an opened
     * row into view.
     */
    private RecyclerView recyclerView;

    private List<ChecklistItem> items;

    /**
     * Index of the open row, or -1 (the same value as RecyclerView.NO_POSITION) when no row is
     * open.
     */
    private int expandedPosition = -1;
    /**
     * Applied only to the row at expandedPosition when it is bound; every other row is bound
     * collapsed.
     */
    private ExpandableChecklistItemView.ViewState expandedState = ExpandableChecklistItemView.ViewState.COLLAPSED;
    private LayoutInflater inflater;
    private Context context;

    private ChecklistItemCallback callback;

    /**
     * Stays 0 until the first bound row has been laid out, then holds its pixel width for photo
     * column sizing.
     */
    private int viewWidth = 0;


    public void setChecklistItemCallback(ChecklistItemCallback callback) {
        this.callback = callback;
    }

    public interface ChecklistItemCallback {
        void onChecklistCommentSelected(ChecklistItem item);

        void onChecklistRecommendationSelected(View v, ChecklistItem item);

        void onChecklistItemUpdated(ChecklistItem item);

        void onChecklistItemFocused(ChecklistItem item, int position);

        void onChecklistItemLongPressed(ChecklistItem item);

        void takePhoto(ChecklistItem item);

        void viewPhoto(ChecklistItem item, Image image);
    }

    public ChecklistAdapter(Context context, List<ChecklistItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * state is matched ignoring case. An unknown value keeps the previous expandedState but still
     * moves the position. A null state throws on toUpperCase. A negative position rebinds nothing.
     * The row expanded before is rebound so that it closes.
     */
    public void setExpandedPosition(int position, String state) {
        LogUtils.LOGI(LOG_TAG, "Setting expanded item: " + position + " " + state);
        if (expandedPosition >= 0 && expandedPosition != position) notifyItemChanged(expandedPosition);
        this.expandedPosition = position;

        switch (state.toUpperCase()) {
            case "COLLAPSED":
                expandedState = ExpandableChecklistItemView.ViewState.COLLAPSED;
                break;
            case "CONTROLS":
                expandedState = ExpandableChecklistItemView.ViewState.CONTROLS;
                break;
            case "PHOTOS":
                expandedState = ExpandableChecklistItemView.ViewState.PHOTOS;
                break;
            default:
                break;
        }

        if (expandedPosition >= 0) notifyItemChanged(expandedPosition);

    }

    public ExpandableChecklistItemView.ViewState getExpandedItemState() {
        return expandedState;
    }

    public int getExpandedPosition() {
        return this.expandedPosition;
    }

    /**
     * Only resets the index and rebinds nothing, so an open row keeps its look until it is next
     * bound, and then collapses.
     */
    public void clearSelection() {
        expandedPosition = -1;
    }

    /**
     * Replaces the list reference and rebinds everything, but leaves expandedPosition as it was,
     * so it then points at whatever item now sits at that index.
     */
    public void setChecklistItems(List<ChecklistItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The sequence number is used directly as the insert index, clamped to the list size. With 5
     * items, sequence 0 or less inserts at 0, 3 inserts at index 3, and 9 appends at index 5. The
     * new row opens in CONTROLS.
     */
    public void addChecklistItem(ChecklistItem item) {
        int position = 0;
        if (item.getSequenceNumber() > 0) {
            if (item.getSequenceNumber() <= items.size())
                position = item.getSequenceNumber();
            else
                position = items.size();
        }

        LogUtils.LOGI(LOG_TAG, "Inserting Item At:" + position);

        // The row expanded before is rebound so that it closes.
        if (expandedPosition >= 0) notifyItemChanged(expandedPosition);
        // The list is held by reference, so this insert also changes the caller's list.
        items.add(position, item);

        // Set before notifyItemInserted so the new row is bound already open on its controls.
        expandedPosition = position;
        expandedState = ExpandableChecklistItemView.ViewState.CONTROLS;
        notifyItemInserted(position);
    }

    /**
     * Finds the row with indexOf, so the match depends on ChecklistItem's equals, and rebinds it
     * so icons, text and condition are refreshed.
     */
    public void updateItem(ChecklistItem item) {
        LogUtils.LOGI(LOG_TAG, "Updating Item " + item.getItem());
        int position = items.indexOf(item);
        LogUtils.LOGI(LOG_TAG, "Updating Item at " + position);
        notifyItemChanged(position);
    }

    public void updateItemWithPhoto(ChecklistItem item, Image image)  {
        // get the position of the item first
        int position = items.indexOf(item);
        if (position == -1) return;

        // The stored item is used rather than the argument, because indexOf can match an equal but
        // separate object, and the photo must land in the list that rows bind from.
        ChecklistItem originalItem = items.get(position);

        // add the image
        if (!originalItem.getPhotos().contains(image)) originalItem.getPhotos().add(image);

        // The rebind updates the photo icon and, if the row is showing photos, rebuilds the grid.
        updateItem(item);
    }

    public void removeChecklistItem(ChecklistItem item) {
        int position = items.indexOf(item);

        // indexOf returns -1 when the item is missing, which equals NO_POSITION, so nothing is
        // removed or announced.
        if (position != RecyclerView.NO_POSITION) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        // If the removed row was the expanded one, the expansion is cleared so no other row
        // inherits it. A row removed above it moves the expansion up with its row.
        if (position == expandedPosition)
            expandedPosition = RecyclerView.NO_POSITION;
        else if (position != RecyclerView.NO_POSITION && position < expandedPosition)
            expandedPosition--;
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty one, so the view shows no rows.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ChecklistItemViewHolder holder, final int position) {
        holder.bind(items.get(position), position);
        // The width is captured once. post runs after the pending layout, when getWidth returns
        // the measured size; in a bind before layout it would still read 0.
        if (viewWidth > 0) return;
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                viewWidth = holder.itemView.getWidth();
            }
        });
    }

    @Override
    public ChecklistItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; RecyclerView attaches the view itself,
        // so attachToRoot must be false.
        View view = inflater.inflate(R.layout.list_item_checklist_item, parent, false);
        return new ChecklistItemViewHolder(view);
    }

    /**
     * Not static, so each holder reads and writes the adapter's expandedPosition, expandedState,
     * items and callback directly.
     */
    class ChecklistItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

        private TextView itemText;

        private EllipsizingTextView commentsView;
        private TextView conditionText;

        private ImageButton recommendationButton;
        private ImageButton commentsButton;
        private ImageButton verifyButton;

        private FloatingActionButton photosButton;

        private SegmentedGroup cleanlinessGroup, functioningGroup, damageGroup;

        private RecyclerView photosRecycler;

        private ExpandableChecklistItemView expandableView;

        /**
         * Button and group listeners are set once per holder and find their item through
         * getAdapterPosition, so they follow whatever item is bound at the time.
         */
        ChecklistItemViewHolder(final View itemView) {
            super(itemView);

            expandableView = itemView.findViewById(R.id.expandable_checklist_item);

            itemText = itemView.findViewById(R.id.checklist_item);
            conditionText = itemView.findViewById(R.id.condition);
            commentsView = itemView.findViewById(R.id.comments);

            photosButton = itemView.findViewById(R.id.photos_action);
            commentsButton = itemView.findViewById(R.id.comments_action);
            recommendationButton = itemView.findViewById(R.id.recommendation_action);
            verifyButton = itemView.findViewById(R.id.verify_action);

            photosButton.setOnClickListener(this);
            commentsButton.setOnClickListener(this);
            recommendationButton.setOnClickListener(this);
            verifyButton.setOnClickListener(this);

            cleanlinessGroup = itemView.findViewById(R.id.segmented_cleanliness_options);
            damageGroup = itemView.findViewById(R.id.segmented_damage_options);
            functioningGroup = itemView.findViewById(R.id.segmented_functioning_options);

            cleanlinessGroup.setOnCheckedChangeListener(this);
            damageGroup.setOnCheckedChangeListener(this);
            functioningGroup.setOnCheckedChangeListener(this);

            photosRecycler = itemView.findViewById(R.id.condition_photos_recyclerview);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked button is looked up from the root view by id. When nothing is found, as
            // when a group is cleared, the stored value becomes an empty string.
            RadioButton button = group.getRootView().findViewById(checkedId);
            // A row without a position, such as one being removed, has no item to change.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            ChecklistItem item = items.get(getAdapterPosition());
            // Read before any setter runs, so the change can be spotted by comparing after the
            // update.
            String oldCondition = item.getCondition();

            // The button's visible label is what gets stored as the item's option value.
            String value = (button != null) ? button.getText().toString() : "";
            switch (group.getId()) {
                case R.id.segmented_cleanliness_options:
                    item.setCleanliness(value);
                    break;
                case R.id.segmented_damage_options:
                    item.setDamage(value);
                    break;
                case R.id.segmented_functioning_options:
                    item.setFunctioning(value);
                    break;
            }

            LogUtils.LOGI(LOG_TAG, (item.getItem() != null) ? item.getItem() : "Item");
            LogUtils.LOGI(LOG_TAG, item.getCondition() + ":" + oldCondition);

            // Only a real change in condition, ignoring case, stamps the update time, refreshes
            // the label and notifies. Picking an option that leaves the condition the same does
            // nothing further.
            if (!item.getCondition().equalsIgnoreCase(oldCondition)) {
                item.setUpdatedOn();
                bindCondition(item);
                callback.onChecklistItemUpdated(item);
            }
        }

        @Override
        public void onClick(View v) {
            ChecklistItem item = items.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.photos_action:
                    // The shared state is set along with the view, so a later rebind keeps the row
                    // on photos. With no photos yet, the tap also asks straight away for a new
                    // one.
                    expandableView.setState(ExpandableChecklistItemView.ViewState.PHOTOS);
                    expandedState = ExpandableChecklistItemView.ViewState.PHOTOS;
                    if (item.getPhotos().size() == 0)
                        callback.takePhoto(item);
                    break;
                case R.id.comments_action:
                    callback.onChecklistCommentSelected(items.get(getAdapterPosition()));
                    break;
                case R.id.recommendation_action:
                    callback.onChecklistRecommendationSelected(v, items.get(getAdapterPosition()));
                    break;
                case R.id.verify_action:
                    // Stamps the current time in milliseconds. bindCondition then refreshes the
                    // condition label and the verify button's visibility.
                    item.setVerifiedOn(System.currentTimeMillis());
                    bindCondition(item);
                    callback.onChecklistItemUpdated(item);
                    break;
            }
        }

        /**
         * The condition label shows only when the item has a condition, and the verify button only
         * when verification is required.
         */
        private void bindCondition(final ChecklistItem item) {
            if (item.hasCondition()) {
                conditionText.setVisibility(View.VISIBLE);
                conditionText.setText(item.getCondition(context));
            } else {
                conditionText.setVisibility(View.GONE);
            }

            verifyButton.setVisibility((!item.isVerificationRequired()) ? View.GONE : View.VISIBLE);
        }

        /**
         * Puts each of the three groups back on the option stored in the item.
         */
        private void restoreCheckedOptions(final ChecklistItem item) {
            cleanlinessGroup.checkSilently(item.getCleanlinessCheckedItemId());
            damageGroup.checkSilently(item.getDamagedCheckedItemId());
            functioningGroup.checkSilently(item.getFunctionalCheckedItemId());
        }

        /**
         * Branches on the row's live view state, not on expandedState, so the result follows what
         * the row is showing right now.
         */
        private void toggleExpanded() {
            int pos = getAdapterPosition();

            if (expandedPosition != pos && expandedPosition != RecyclerView.NO_POSITION) {
                // close the other item that was expanded
                notifyItemChanged(expandedPosition);
            }

            if (expandableView.isOpened()) {
                // The item is already expanded
                // Clicking while the photos are shown swaps back to the controls
                // Otherwise the item collapses
                if (expandableView.getState() == ExpandableChecklistItemView.ViewState.PHOTOS) {
                    expandableView.setState(ExpandableChecklistItemView.ViewState.CONTROLS);
                    expandedState = ExpandableChecklistItemView.ViewState.CONTROLS;
                } else {
                    expandableView.setState(ExpandableChecklistItemView.ViewState.COLLAPSED);
                    expandedPosition = RecyclerView.NO_POSITION;
                    expandedState = ExpandableChecklistItemView.ViewState.COLLAPSED;
                }

            } else {
                // This item was collapsed
                ChecklistItem item = items.get(getAdapterPosition());
                expandableView.setState(ExpandableChecklistItemView.ViewState.CONTROLS);
                expandedPosition = pos;
                expandedState = ExpandableChecklistItemView.ViewState.CONTROLS;
                // Opening restores the option groups here, because bind restores them only for the
                // row that was already open.
                restoreCheckedOptions(item);
            }
        }

        /**
         * Runs on every bind. The click, long-press and state listeners are replaced each time, so
         * they capture the current item and position.
         */
        void bind(@NonNull final ChecklistItem item, final int position) {

            itemText.setText(item.getItem());
            commentsView.setText(item.getCommentsAndRecommendationToSpan());
            commentsView.setTextToSpan(item.getRecommendationToSpan());
            bindCondition(item);

            // Each button shows a filled icon when the item has that content, and an empty one
            // when it does not.
            recommendationButton.setImageDrawable(ContextCompat.getDrawable(context, (item.hasRecommendation()) ? R.drawable.ic_action_defect_fill_alt : R.drawable.ic_action_defect_empty_alt));
            commentsButton.setImageDrawable(ContextCompat.getDrawable(context, (item.hasComment()) ? R.drawable.ic_checklist_item_comments : R.drawable.ic_checklist_item_comments_empty));
            photosButton.setImageDrawable(ContextCompat.getDrawable(context, (item.getPhotos().size() > 0) ? R.drawable.ic_checklist_item_photos : R.drawable.ic_checklist_item_photo));

            // The row is open only if its position equals the shared index, so a recycled holder
            // never keeps an earlier row's open state.
            boolean expanded = (position == expandedPosition);

            // manage the state of the rows (expanded/collapsed)
            if (expanded) {
                // This row is selected. Change the view state if it's different
                if (expandedState != expandableView.getState()) {
                    expandableView.setImmediateState(expandedState);
                }

            } else {
                // This is not selected. Ensure it is collapsed
                expandableView.setImmediateState(ExpandableChecklistItemView.ViewState.COLLAPSED);
            }

            if (expanded) {
                // if this is the expanded item, set the radiobutton state
                restoreCheckedOptions(item);
            }

            // Checked after the state is set above, so a row bound open on photos fills its grid
            // right away.
            if (expandableView.getState() == ExpandableChecklistItemView.ViewState.PHOTOS)
                bindPhotos(item);

            itemView.findViewById(R.id.item_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the whole view of the item
                    toggleExpanded();
                }
            });

            // Returning true consumes the long press, so a click is not also delivered to the
            // container.
            itemView.findViewById(R.id.item_container).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onChecklistItemLongPressed(item);
                    return true;
                }
            });

            expandableView.setExpandableViewStateChangeListener(new ExpandableChecklistItemView.ExpandableViewStateChangeListener() {
                @Override
                public void onViewExpanded(ExpandableChecklistItemView.ViewState state) {
                    // Compares with the position captured at bind time, and scrolls only if this
                    // row is still the open one when the expand finishes.
                    if (expandedPosition == position)
                        recyclerView.smoothScrollToPosition(position);
                }

                @Override
                public void onViewCollapsed() {
                }

                @Override
                public void onViewSwapped(ExpandableChecklistItemView.ViewState state) {
                    // Swapping into photos builds the grid from the item now at this holder's
                    // adapter position.
                    if (state == ExpandableChecklistItemView.ViewState.PHOTOS) {
                        bindPhotos(items.get(getAdapterPosition()));
                    }
                }
            });

        }

        /**
         * Uses 4 columns for 12 photos or fewer, and photos / 3 columns above that. If 48dp
         * converts to 144px on a 1080px row, 12 photos give (1080 - 144) / 4 = 234 and 15 photos
         * give (1080 - 144) / 5 = 187. The result never goes below 70, which is also what a 0
         * viewWidth yields.
         */
        private int computePhotoColumnWidth(int photos) {
            int columnCount = (photos > 12) ? (int)Math.ceil(photos / 3) : 4;
            float px = TypeConversionUtils.convertDpToPixel(48);
            int w = (int)((viewWidth - px) / columnCount);
            LogUtils.LOGI(LOG_TAG, viewWidth + " " + px + " " + w);
            return (w <=70) ? 70 : w;
        }

        /**
         * Each call builds a new layout manager and a new inner adapter. The inner adapter is
         * given the item's own photo list, so it shows the photos added through
         * updateItemWithPhoto.
         */
        private void bindPhotos(final ChecklistItem item) {
            LogUtils.LOGI(LOG_TAG, "Setting photos " + item.getPhotos().size());

            if (expandableView.findViewById(R.id.condition_photos_recyclerview) != null) {
                int size = item.getPhotos().size();
                GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(context,computePhotoColumnWidth(size));
                photosRecycler.setLayoutManager(layoutManager);
                ChecklistItemImagesRecyclerAdapter adapter = new ChecklistItemImagesRecyclerAdapter(context, item.getPhotos());
                adapter.setItemClickListener(new ChecklistItemImagesRecyclerAdapter.ItemClickListener() {
                    @Override
                    public void onAddPhotoClicked() {
                        // The add-photo tile and tile taps go to the same callback as the row
                        // buttons.
                        callback.takePhoto(item);
                    }

                    @Override
                    public void itemClicked(Image image) {
                        callback.viewPhoto(item, image);
                    }
                });
                photosRecycler.setAdapter(adapter);
            }
        }
    }
}
