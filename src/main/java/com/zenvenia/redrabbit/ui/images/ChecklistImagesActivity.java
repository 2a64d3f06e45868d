package com.zenvenia.redrabbit.ui.images;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ChecklistImagesAdapter;
import com.zenvenia.redrabbit.adapters.SectionedGridRecyclerViewAdapter;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.custom.StateRecyclerView;
import com.zenvenia.redrabbit.utils.NetworkUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a checklist inspection in a grid, one section per area. A tap shows the photos in
 * ImageViewDialog.
 */
public class ChecklistImagesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_images);
        findViewById(R.id.fab_add_image).setVisibility(View.GONE);
        final Inspection inspection = getIntent().getParcelableExtra("InspectionBundle");
        setDefaultHomeAsUpEnabled();
        setToolbarTitle(inspection.getPropertyReference());

        final ImageDataSource imageDataSource = new ImageDataSource(this);
        imageDataSource.open();
        final ArrayList<Image> images = imageDataSource.getChecklistImagesWithAreas(inspection);

        ChecklistImagesAdapter imagesAdapter = new ChecklistImagesAdapter(this, images,
                NetworkUtils.connectionType(this), PrefUtils.shouldDownloadPhotos(this));
        StateRecyclerView grid = findViewById(R.id.image_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setEmptyView(findViewById(R.id.empty_images_layout));
        final SectionedGridRecyclerViewAdapter sectionedAdapter = new SectionedGridRecyclerViewAdapter(this,
                R.layout.list_item_image_section, R.id.section_title, grid, imagesAdapter);
        imagesAdapter.setClickListener(image -> {
            ImageViewDialog dialog = ImageViewDialog.newInstance(image, images, inspection.getPropertyReference());
            dialog.setImageViewCallback((removed, position) -> {
                imageDataSource.open();
                imageDataSource.deleteChecklistImage(removed);
                showSections(sectionedAdapter, images);
            });
            dialog.show(getSupportFragmentManager(), "image_dialog");
        });
        showSections(sectionedAdapter, images);
        grid.setAdapter(sectionedAdapter);
    }

    /** One section per area; the images come ordered by area. */
    private static void showSections(SectionedGridRecyclerViewAdapter adapter, List<Image> images) {
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            if (i == 0 || !images.get(i).getAreaName().equals(images.get(i - 1).getAreaName())) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(i, images.get(i).getAreaName()));
            }
        }
        adapter.setSections(sections.toArray(new SectionedGridRecyclerViewAdapter.Section[0]));
    }
}
