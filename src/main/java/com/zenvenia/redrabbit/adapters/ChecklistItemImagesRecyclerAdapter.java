/*
 * Shows a checklist item's photos as a RecyclerView grid, followed by one extra add-photo tile.
 * The adapter reports one more row than there are images and gives that last row its own view
 * type, so onCreateViewHolder inflates a camera tile for it and onBindViewHolder binds only image
 * rows. Each image row tries a cached medium thumbnail first and falls back to a full-file
 * request. The full file's address depends on the network type and download preference, both read
 * once at construction. Taps on images and on the add tile go to the ItemClickListener set through
 * setItemClickListener.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.ui.custom.SquareImageView;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.NetworkUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;

import java.util.List;

/**
 * RecyclerView Adapter for lists of the Image model class.
 */
class ChecklistItemImagesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = LogUtils.makeLogTag("ImagesAdapter");

    private Context context;
    private LayoutInflater inflater;
    private List<Image> images;
    /**
     * The two view-type codes: getItemViewType returns one of them, and onCreateViewHolder
     * compares against them to choose a layout.
     */
    private int imageViewType = 0;
    private int addPhotoViewType = 1;
    private ItemClickListener itemClickListener;
    /**
     * Read once in the constructor and passed to Image.getFileUrlToLoad on every bind, so a later
     * change of network or preference reaches rows only through a new adapter.
     */
    private int connectionType;
    private boolean shouldDownloadPhotos;

    ChecklistItemImagesRecyclerAdapter(Context context, List<Image> images) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept as given, so changes to it show here once the caller notifies
        // the adapter.
        this.images = images;
        this.connectionType = NetworkUtils.connectionType(context);
        this.shouldDownloadPhotos = PrefUtils.shouldDownloadPhotos(context);
    }

    @Override
    public int getItemCount() {
        // One slot more than the images, for the add-photo tile. With 3 images the count is 4 and
        // position 3 is the tile; an empty list still yields 1, the tile alone.
        return images.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the add tile, so image positions run from 0 to images.size() -
        // 1 and map straight onto the list.
        if (position == getItemCount() - 1) {
            return addPhotoViewType;
        }
        return imageViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Add-photo holders fail this check and need no binding, which also keeps images.get from
        // being called with the tile's position, which equals images.size().
        if (viewHolder instanceof ViewHolder) {
            Image image = images.get(position);
            ViewHolder imageViewHolder = (ViewHolder) viewHolder;

            // The copied-photo badge shows for any image whose isOriginalImage is false. It is set
            // on every bind because holders are reused across positions.
            imageViewHolder.copiedPhotoIndicator.setVisibility(image.isOriginalImage() ? View.GONE : View.VISIBLE);

            String filePath = image.getFileUrlToLoad(connectionType, shouldDownloadPhotos);
            String thumbnailFilePath = image.getMediumThumbnailUrl();

            Glide.with(context)
                    .load(thumbnailFilePath)
                    .apply(new RequestOptions().onlyRetrieveFromCache(true)) // try to get thumbnail from cache and don't show original image at all
                    .thumbnail(Glide.with(context)
                            .load(filePath)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))) // but if it's not in cache, try to load original image
                    .into(imageViewHolder.squareImage); // put thumbnail in squareImage's view
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType yields only these two codes, so one of these branches returns for every
        // row this adapter creates.
        if (imageViewType == viewType) {
            view = inflater.inflate(R.layout.image_item, parent, false);
            return new ViewHolder(view);

        } else if (addPhotoViewType == viewType) {
            view = inflater.inflate(R.layout.camera_item, parent, false);
            return new AddPhotoViewHolder(view);
        }
        return null;
    }

    void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    interface ItemClickListener {
        void itemClicked(Image image);
        void onAddPhotoClicked();
    }

    /**
     * The tile's add_photo view calls the listener without a null check, so setItemClickListener
     * must be called before the tile can be tapped.
     */
    private class AddPhotoViewHolder extends RecyclerView.ViewHolder {
        AddPhotoViewHolder (View view) {
            super(view);
            view.findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onAddPhotoClicked();
                }
            });
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Looked up once per holder so onBindViewHolder can reuse them on every bind without view
         * lookups.
         */
        SquareImageView squareImage;
        ImageView copiedPhotoIndicator;

        public ViewHolder(View view) {
            super(view);
            // The whole row is the click target, handled by onClick below.
            view.setOnClickListener(this);
            squareImage = view.findViewById(R.id.image);
            copiedPhotoIndicator = view.findViewById(R.id.copied_photo_indicator);
        }

        @Override
        public void onClick(View v) {
            // This uses the position at click time rather than at bind time, so it follows later
            // inserts and removals. A row without a position yet is ignored.
            if (itemClickListener!=null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClickListener.itemClicked(images.get(getAdapterPosition()));
            }
        }

    }
}
