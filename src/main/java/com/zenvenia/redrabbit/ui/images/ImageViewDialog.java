package com.zenvenia.redrabbit.ui.images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ImagePagerAdapter;
import com.zenvenia.redrabbit.model.Image;

import java.util.ArrayList;

/**
 * Pages through the caller's images, starting at the chosen one, and deletes the one shown. The
 * caller's list is kept, so photos it adds show after updateAdapter().
 */
public class ImageViewDialog extends DialogFragment {

    public interface ImageViewCallback {
        void onRemoveImage(Image image, int position);
    }

    private ArrayList<Image> images;
    private Image selected;
    private String propertyReference;
    private ImageViewCallback callback;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    public static ImageViewDialog newInstance(Image image, ArrayList<Image> images) {
        return newInstance(image, images, null);
    }

    public static ImageViewDialog newInstance(Image image, ArrayList<Image> images, String propertyReference) {
        ImageViewDialog dialog = new ImageViewDialog();
        dialog.selected = image;
        dialog.images = images;
        dialog.propertyReference = propertyReference;
        return dialog;
    }

    public void setImageViewCallback(ImageViewCallback callback) {
        this.callback = callback;
    }

    public void updateAdapter() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The images are the caller's list, which a recreated dialog no longer has.
        if (images == null) {
            dismiss();
        }
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image_view, container, false);
        TextView title = view.findViewById(R.id.image_dialog_title);
        title.setText(propertyReference);
        title.setVisibility(propertyReference == null ? View.GONE : View.VISIBLE);

        viewPager = view.findViewById(R.id.image_pager);
        pagerAdapter = new ImagePagerAdapter(getContext(), images);
        pagerAdapter.setImagePagerListener(new ImagePagerAdapter.ImagePagerListener() {
            @Override
            public void onShowImage(Image image) {
            }

            @Override
            public void onToggleItem(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(Math.max(0, images.indexOf(selected)));

        view.findViewById(R.id.delete_image).setOnClickListener(v -> deleteShownImage());
        view.findViewById(R.id.close_image_dialog).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** The page goes first, so the caller removes the image from a list that no longer holds it. */
    private void deleteShownImage() {
        int position = viewPager.getCurrentItem();
        Image image = images.get(position);
        pagerAdapter.removePhoto(position);
        if (callback != null) {
            callback.onRemoveImage(image, position);
        }
        if (images.isEmpty()) {
            dismiss();
        }
    }
}
