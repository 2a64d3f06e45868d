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

        ImageDataSource imageDataSource = new ImageDataSource(this);
        imageDataSource.open();
        final ArrayList<Image> images = imageDataSource.getChecklistImagesWithAreas(inspection);

        ChecklistImagesAdapter imagesAdapter = new ChecklistImagesAdapter(this, images,
                NetworkUtils.connectionType(this), PrefUtils.shouldDownloadPhotos(this));
        imagesAdapter.setClickListener(image -> ImageViewDialog.newInstance(image, images, inspection.getPropertyReference())
                .show(getSupportFragmentManager(), "image_dialog"));

        StateRecyclerView grid = findViewById(R.id.image_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setEmptyView(findViewById(R.id.empty_images_layout));
        SectionedGridRecyclerViewAdapter sectionedAdapter = new SectionedGridRecyclerViewAdapter(this,
                R.layout.list_item_image_section, R.id.section_title, grid, imagesAdapter);
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            if (i == 0 || !images.get(i).getAreaName().equals(images.get(i - 1).getAreaName())) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(i, images.get(i).getAreaName()));
            }
        }
        sectionedAdapter.setSections(sections.toArray(new SectionedGridRecyclerViewAdapter.Section[0]));
        grid.setAdapter(sectionedAdapter);
    }
}
