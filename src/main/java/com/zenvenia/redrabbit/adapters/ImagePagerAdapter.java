/*
 * Builds the pages of a swipeable photo viewer. instantiateItem inflates a fresh page for the
 * Image at each position and fills in its name, created-on stamp, copied-photo note and marker. It
 * then loads the photo with Glide, adds the page to the container and returns the page view itself
 * as its key. Which URL loads depends on the connection type and download preference read in the
 * constructor. Arrow taps and page creation are reported to an optional ImagePagerListener.
 */
package com.zenvenia.redrabbit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.NetworkUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

  private static final String logTag = LogUtils.makeLogTag("ImagePagerAdapter");

  private List<Image> images;
  private Context context;
  private final LayoutInflater inflater;
  /**
   * Both settings are read once in the constructor, so a later change of network or preference
   * only reaches pages built by a new adapter.
   */
  private int connectionType = -1;
  private boolean shouldDownloadPhotos = false;

  private ImagePagerListener listener;

  public ImagePagerAdapter(Context context, List<Image> images) {
    this.context = context;
    this.images = images;
    inflater = LayoutInflater.from(context);
    connectionType = NetworkUtils.connectionType(context);
    shouldDownloadPhotos = PrefUtils.shouldDownloadPhotos(context);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Remove the View from the ViewGroup
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return images.size();
  }

  /**
   * An object not found in the list gets POSITION_NONE, which tells the pager to drop and rebuild
   * that page after notifyDataSetChanged, as removePhoto triggers.
   */
  @Override
  public int getItemPosition(Object object) {
    int i = images.indexOf(object);
    return i == -1 ? POSITION_NONE : i;
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    // Inflate the layout for this pager item
    View v = inflater.inflate(R.layout.view_pager_item_image_view, container, false);

    final ImageView photoImageView = v.findViewById(R.id.photo_image_view);
    FrameLayout imageContainer = v.findViewById(R.id.image_container);

    ImageView copiedPhotoIndicator = v.findViewById(R.id.copied_photo_indicator);
    TextView imageName = v.findViewById(R.id.photo_name);
    TextView createdOnText = v.findViewById(R.id.photo_created_on);
    TextView copiedPhotoNote = v.findViewById(R.id.photo_copied_note);

    Image image = images.get(position);

    // The note and the marker set further down both follow isOriginalImage, so they appear only
    // for copies; the note prefixes the copy description with an asterisk.
    copiedPhotoNote.setVisibility(image.isOriginalImage() ? View.GONE : View.VISIBLE);

    if (!image.isOriginalImage()) {
      copiedPhotoNote.setText("*" + image.getCopiedPhotoDescription());
    }

    imageName.setText(image.getPhotoName());
    createdOnText.setText(DateUtils.toStampFormat(image.getCreatedOn()));

    // If the chosen URL is the small thumbnail while photo downloads are enabled, the medium
    // thumbnail is used instead.
    String photoPath = image.getFileUrlToLoad(connectionType, shouldDownloadPhotos);
    if (photoPath.equalsIgnoreCase(image.getSmallThumbnailUrl()) && shouldDownloadPhotos) {
      photoPath = image.getMediumThumbnailUrl();
    }

    LogUtils.LOGI(logTag, photoPath);

    // DATA keeps the fetched source data in the disk cache; the grey placeholder fills the page
    // until the photo arrives, and dontAnimate shows it without a fade.
    Glide.with(context)
        .load(photoPath)
        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
            .placeholder(R.color.light_grey).dontAnimate())
        .into(photoImageView);

    copiedPhotoIndicator.setVisibility(image.isOriginalImage() ? View.GONE : View.VISIBLE);

    ImageButton toggleLeft = v.findViewById(R.id.toggle_left);
    ImageButton toggleRight = v.findViewById(R.id.toggle_right);

    // With 3 images, page 0 hides the left arrow, page 2 hides the right arrow and page 1 shows
    // both; a single image hides both.
    if (images.size() == 1) {
      toggleLeft.setVisibility(View.GONE);
      toggleRight.setVisibility(View.GONE);
    } else {
      if (position == images.size() - 1) {
        toggleRight.setVisibility(View.GONE);
      } else {
        if (position == 0) {
          toggleLeft.setVisibility(View.GONE);
        }
      }
    }

    // Each arrow asks the listener for the neighbouring index, and because the end arrows are
    // hidden the requested index stays between 0 and count minus 1.
    toggleLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onToggleItem(position - 1);
      }
    });
    toggleRight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onToggleItem(position + 1);
      }
    });

    container.addView(v);

    // Fires whenever a page is built, which the pager also does for neighbouring pages it prepares
    // ahead.
    if (listener != null) {
      listener.onShowImage(image);
    }

    return v;
  }

  public void removePhoto(int position) {
    images.remove(position);
    notifyDataSetChanged();
  }

  public void setImagePagerListener(ImagePagerListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  public interface ImagePagerListener {
    void onShowImage(Image image);

    void onToggleItem(int position);
  }
}
