/*
 * Backs an AdapterView of square photo thumbnails. getView reuses a recycled row when one is
 * offered, keeping its image view in an ImageHolder tag. It then chooses a local file or the S3
 * path for the Image at that position and has Glide load it at the fixed image_size.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.ui.custom.SquareImageView;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class ImagesAdapter extends BaseAdapter {

  @SuppressWarnings("FieldCanBeLocal")
  private static final String logTag = LogUtils.makeLogTag("ImagesAdapter");

  private Context context;
  private ArrayList<Image> images;

  public ImagesAdapter(Context context, ArrayList<Image> images) {
    this.context = context;
    this.images = images;
  }

  @Override
  public int getCount() {
    return images.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageHolder holder;
    Image image = images.get(position);
    // A null convertView means there is no row to recycle, so a new one is inflated and its holder
    // is stored as the tag; recycled rows read the tag back and skip findViewById.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.image_item, null);
      holder = new ImageHolder();
      holder.imageView = convertView.findViewById(R.id.image);
      convertView.setTag(holder);
    } else {
      holder = (ImageHolder) convertView.getTag();
    }

    String imageUrl = "";
    if (image.getLocalPhotoPath() != null && new File(image.getLocalPhotoPath()).exists()) {
      imageUrl = "file://" + image.getLocalPhotoPath();
    }

    // The S3 path overrides the local file URL whenever it is set, so an image with both loads
    // from S3; the local file is used only when there is no S3 path.
    if (image.getS3PhotoPath() != null) {
      imageUrl = image.getS3PhotoPath();
    }

    int size = context.getResources().getDimensionPixelSize(R.dimen.image_size);

    // Glide decodes the image at image_size by image_size pixels, and a failed load shows the
    // empty-defect icon.
    Glide.with(context)
        .load(imageUrl)
        .apply(new RequestOptions().override(size, size).error(R.drawable.ic_action_defect_empty))
        .into(holder.imageView);

    return convertView;
  }

  private class ImageHolder {
    SquareImageView imageView;
  }
}
