/*
 * Shows a list of Image objects as square tiles loaded with Glide. The main request takes the
 * medium thumbnail from Glide's cache only. A second request, attached as its thumbnail, loads the
 * file URL that the image picks from the loadMode and loadOriginal given at construction. The list
 * is held by reference, so addItem and removeImage also change the caller's list. Tile taps go to
 * the ClickListener, which is used without a null check and must be set before a tile is tapped.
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

import java.util.List;

public class ChecklistImagesAdapter extends RecyclerView.Adapter<ChecklistImagesAdapter.ImageViewHolder> {

    private static final String LOG_TAG = LogUtils.makeLogTag("ChecklistImagesAdapter");

    public interface ClickListener {
        void itemClicked(Image image);
    }

    private final List<Image> images;
    private final Context context;

    private ClickListener clickListener;

    /**
     * The constructor always overwrites these defaults. Both values are passed unchanged to
     * Image.getFileUrlToLoad.
     */
    private int loadMode = -1;
    private boolean loadOriginal = false;

    public ChecklistImagesAdapter(Context ctx, List<Image> images, int loadMode, boolean loadOriginal) {
        this.context  = ctx;
        this.images = images;
        this.loadMode = loadMode;
        this.loadOriginal = loadOriginal;
    }

    /**
     * position must be between 0 and the current size, or List.add throws.
     */
    public void addItem(int position, Image image) {
        images.add(position, image);
        notifyItemInserted(position);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final SquareImageView imageView;
        final ImageView indicatorView;

        ImageViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            indicatorView = itemView.findViewById(R.id.copied_photo_indicator);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Matches by equals. When the image is not found, the names of all images are logged and
     * everything is rebound. Removing the last image also forces a full rebind.
     */
    public void removeImage(Image image) {
        LogUtils.LOGI(LOG_TAG, "Removing image " + image.getPhotoName());
        int position = images.indexOf(image);

        LogUtils.LOGI(LOG_TAG, "Image position=" + position);
        if (position == -1) {
            for (Image item : images)
                LogUtils.LOGI(LOG_TAG, item.getPhotoName());
            notifyDataSetChanged();
        } else {
            images.remove(position);
            notifyItemRemoved(position);
            if (images.size() == 0) notifyDataSetChanged();
        }
    }

    /**
     * Only announces the removal. The caller must already have taken the element out of the shared
     * list, so the count matches.
     */
    public void removeItem(int position) {
        LogUtils.LOGI(LOG_TAG, "Removing image with position=" + position);
        notifyItemRemoved(position);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, int position) {

        final Image image = images.get(position);
        String url = image.getFileUrlToLoad(loadMode, loadOriginal);
        String thumbnail = image.getMediumThumbnailUrl();
        final int size = context.getResources().getDimensionPixelSize(R.dimen.image_size);
        LogUtils.LOGI(LOG_TAG, "Url to load: " + url);

        // The cache-only main request fails when the medium thumbnail is not cached. The image
        // then comes from the thumbnail request, which fetches the file URL and keeps its source
        // data in Glide's disk cache.
        Glide.with(context)
                .load(thumbnail)
                .apply(new RequestOptions().onlyRetrieveFromCache(true))
                .thumbnail(
                    Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                )
                .into(viewHolder.imageView);

        // The indicator is hidden for original images and shown for every other image.
        viewHolder.indicatorView.setVisibility((image.isOriginalImage()) ? View.GONE : View.VISIBLE);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.itemClicked(image);
            }
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_item, parent, false);
        return new ChecklistImagesAdapter.ImageViewHolder(view);
    }
}
