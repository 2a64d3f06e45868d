/*
 * Shows photo thumbnails in a RecyclerView whose list the caller can grow, shrink or swap. add and
 * remove change the list held by reference and send item notifications, followed by a full refresh
 * when the list becomes one item or empty. onBindViewHolder loads a local file or the S3 path with
 * Glide. Each ViewHolder forwards taps and long presses, with the Image at its current position,
 * to an optional ClickListener.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.ui.custom.SquareImageView;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class ImagesRecyclerAdapter extends RecyclerView.Adapter<ImagesRecyclerAdapter.ViewHolder> {

  private static final String logTag = LogUtils.makeLogTag("ImagesAdapter");

  private ArrayList<Image> images;
  private LayoutInflater inflater;
  private Context context;
  private ClickListener clickListener;

  public ImagesRecyclerAdapter(Context context, ArrayList<Image> images) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.images = images;
  }

  /**
   * The position must lie within 0 to size, as List.add requires; adding to an empty list at 0
   * sends an insert notice followed by a full refresh.
   */
  public void add(Image image, int position) {
    LogUtils.LOGI(logTag, image.toString());
    images.add(position, image);
    notifyItemInserted(position);

    if (images.size() == 1) {
      notifyDataSetChanged();
    }
  }

  /**
   * The list is held by reference, so later add and remove calls change newImages itself.
   */
  public void changeDataSet(ArrayList<Image> newImages) {
    images = newImages;

    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return images.size();
  }

  /**
   * The match uses Image.equals. An image not in the list only triggers a full refresh, and
   * removing the last image also adds a full refresh after the removal notice.
   */
  public void remove(Image image) {
    int position = images.indexOf(image);
    if (position == -1) {
      notifyDataSetChanged();
    } else {
      images.remove(position);
      notifyItemRemoved(position);

      if (images.size() == 0) {
        notifyDataSetChanged();
      }
    }
  }

  public void setClickListener(ClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    Image image = images.get(position);

    String imageUrl = "";
    if (image.getLocalPhotoPath() != null && new File(image.getLocalPhotoPath()).exists()) {
      imageUrl = "file://" + image.getLocalPhotoPath();
    }

    // Unlike ImagesAdapter, an existing local file wins here, and the S3 path is only the
    // fallback.
    if (imageUrl.isEmpty() && image.getS3PhotoPath() != null) {
      imageUrl = image.getS3PhotoPath();
    }

    int size = context.getResources().getDimensionPixelSize(R.dimen.image_size);

    Glide.with(context).load(imageUrl)
        .apply(new RequestOptions().override(size, size).error(R.drawable.ic_action_defect_empty))
        .into(holder.imageView);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.image_item, parent, false);
    return new ViewHolder(view);
  }

  public interface ClickListener {
    void itemClicked(Image image);

    void itemLongClicked(View v, Image image);
  }

  /**
   * As an inner class, the holder reads the adapter's current images and clickListener at tap
   * time.
   */
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    SquareImageView imageView;

    public ViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);

      imageView = view.findViewById(R.id.image);
    }


    @Override
    public void onClick(final View v) {
      // NO_POSITION appears while the item is being removed or the data is changing; taps in that
      // window are dropped instead of indexing a stale position.
      if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        clickListener.itemClicked(images.get(getAdapterPosition()));
      }
    }

    @Override
    public boolean onLongClick(View v) {
      // Returning true consumes the long press; with no listener, false lets the default handling
      // run.
      if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        clickListener.itemLongClicked(v, images.get(getAdapterPosition()));
        return true;
      }

      return false;
    }
  }
}
