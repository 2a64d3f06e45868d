package com.zenvenia.redrabbit.ui.images;

import android.os.Bundle;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.DateUtils;

import java.io.File;

/**
 * The photos of a defects inspection (ImagesFragment), with the camera for general photos.
 */
public class ImageActivity extends PhotoEnabledActivity implements ImagesFragment.ImagesCallback {

    private static final String FRAGMENT_TAG = "images_fragment";

    private Inspection inspection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_view);
        inspection = getIntent().getParcelableExtra("InspectionBundle");
        setDefaultHomeAsUpEnabled();
        setToolbarTitle(inspection.getPropertyReference());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, ImagesFragment.newInstance(inspection), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void takePicture() {
        launchPhotoIntent(inspection.getPropertyReference() + " General");
    }

    @Override
    protected String getImageDir() {
        return "RedRabbit" + File.separator + inspection.getPropertyReference() + File.separator + inspection.getType()
                + "_" + DateUtils.toDailyFolderName(inspection.getInspectionDate()) + File.separator + "General";
    }

    @Override
    protected void onPhotoProcessCompleted(String imagePath) {
        ((ImagesFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG)).addPhoto(imagePath);
    }
}
