package com.zenvenia.redrabbit.ui.defect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.images.PhotoEnabledActivity;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.HideKeyboard;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity containing the defect fragment. Handles data and view
 * communication between defect fragment and maintains the photo process.
 *
 * The concept for this activity is that it handles all defect related data via the database.
 * The defect fragment performs the edit/creating.
 */
public class DefectActivity extends PhotoEnabledActivity implements DefectViewFragment.DefectViewCallback {

    private static final String logTag = LogUtils.makeLogTag("DefectActivity");

    private ImageDataSource imageDataSource;
    private DefectDataSource defectDataSource;
    private Inspection inspection;
    private Defect defect;
    private String location;
    
    /**
     * Set up the default toolbar showing the defect location
     */
    private void setUpToolbar() {

        setDefaultHomeAsUpEnabled();
        // A null or empty location falls back to the generic title "Defect".
        if(location != null && !location.isEmpty()){
            setToolbarTitle(location);
        }else {
            setToolbarTitle("Defect");
        }

    }

    /**
     * Update the view by replacing the defect view fragment
     */
    private void showDefectFragment(){

        LogUtils.LOGI(logTag, "Show defect fragment");
        DefectViewFragment defectViewFragment = DefectViewFragment.newInstance(inspection, defect, location);
        // The tag "defect_fragment" is also used by onBackPressed and onPhotoProcessCompleted to
        // find this fragment, so all three strings must stay equal.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, defectViewFragment, "defect_fragment").commit();
    }

    /**
     * Create new defect via the Defect data source
     *
     * @param defect The new defect
     * @param images list of images from the tagging process
     */
    @Override
    public void createDefect(final Defect defect, ArrayList<Image> images) {

        // The defect row is created before any images are stored against it. An empty image list
        // skips the image source entirely, and a null list would throw here.
        defectDataSource.open();
        defectDataSource.create(defect);

        if(images.size() > 0) {
            imageDataSource.open();
            imageDataSource.createDefectImages(defect, images);
        }
        HideKeyboard.hideSoftKeyboard(this);
        // Returns the saved defect to the caller, which uses it to reopen that defect's location
        // group.
        finishWithDefect(defect);
    }

    /**
     * When user chooses to delete image, execute DB delete
     *
     * @param image The image to be deleted
     */
    @Override
    public void deleteImage(Image image) {
        imageDataSource.open();
        imageDataSource.delete(image);
    }

    /**
     * Where to save the photo
     *
     * @return directory name for photo
     */
    @Override
    public String getImageDir() {
        String localLocation = location;
        // Only a null intent location falls back, first to the defect's own location and then to
        // "defect". An empty string is kept as it is.
        if(localLocation == null)
        {
            if(defect != null && defect.getLocation() != null) {
                localLocation = defect.getLocation();
            }else{
                localLocation = "defect";
            }
        }
        // For example, reference "P12", type "Routine" and location "Kitchen" give
        // RedRabbit/P12/Routine_<daily folder>/Kitchen, joined with the platform separator. The
        // inspection must be non-null here.
        return "RedRabbit" + File.separator + inspection.getPropertyReference() + File.separator + inspection.getType() + "_" + DateUtils.toDailyFolderName(inspection.getInspectionDate()) + File.separator + localLocation;
    }

    /**
     * Check if the defect fragment is displayed, and let the fragment
     * confirm the back navigation if it is
     */
    @Override
    public void onBackPressed() {

        Fragment defectFragment = getSupportFragmentManager().findFragmentByTag("defect_fragment");
        // Without the fragment, the default back handling runs. With it, the fragment decides
        // through onBackConfirm, so back never finishes the activity directly.
        if (defectFragment == null) {
            super.onBackPressed();
        } else {
            ((DefectViewFragment) defectFragment).onBackConfirm();
        }
    }

    /**
     * Set up data sources, read the inspection, defect and location from the intent
     * and show the defect fragment.
     *
     * @param savedInstanceState Bundle is not null if activity is being restored
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_view);

        defectDataSource = new DefectDataSource(this);
        imageDataSource = new ImageDataSource(this);

        // DefectListActivity always sends the inspection. DefectBundle is absent for a new defect,
        // and location is sent only when creating from a location, so both may be null.
        inspection = getIntent().getParcelableExtra("InspectionBundle");
        defect = getIntent().getParcelableExtra("DefectBundle");
        location = getIntent().getStringExtra("location");

        setUpToolbar();

        // On restore the fragment manager re-adds the existing fragment. Replacing it here would
        // discard that fragment and its state.
        if (savedInstanceState == null) {
            showDefectFragment();
        }
    }

    /**
     * Once the photo has been captured and user has tagged it, send the
     * photo to be attached inside the DefectViewFragment object
     *
     * @param path Path of the photo file to be attached
     */
    @Override
    public void onPhotoProcessCompleted(String path) {

        // A photo result that arrives while the fragment is not present is dropped.
        if (getSupportFragmentManager().findFragmentByTag("defect_fragment") != null) {
            (( DefectViewFragment ) getSupportFragmentManager().findFragmentByTag("defect_fragment")).addPhoto(path);
        }
    }

    /**
     * User has pressed Up navigation button
     *
     * @param defect The Defect object to be returned
     */
    @Override
    public void onUpPressed(Defect defect) {
        // Up returns RESULT_OK with the fragment's defect even when nothing was saved, so the list
        // still refreshes.
        finishWithDefect(defect);
    }

    /**
     * Trigger the launch of the camera
     *
     * @param location The saved location string for media filename
     */
    @Override
    public void takePhoto(String location) {
        launchPhotoIntent(location);
    }

    /**
     * User has chosen to save the current defect and photos
     *
     * @param defect The current Defect object
     * @param images List of images associated with current Defect
     */
    @Override
    public void updateDefect(Defect defect, ArrayList<Image> images) {

        defectDataSource.open();
        // Same order as createDefect: the defect is updated before its images are stored.
        defectDataSource.update(defect);

        if(images.size() > 0 ) {
            imageDataSource.open();
            imageDataSource.createDefectImages(defect, images);
        }
        HideKeyboard.hideSoftKeyboard(this);
        finishWithDefect(defect);
    }

    /**
     * Set result and finish activity
     * @param defect The current Defect object
     */
    private void finishWithDefect(Defect defect)
    {
        Intent resultIntent = new Intent();
        // The "DefectBundle" key and RESULT_OK are what DefectListActivity checks for request 47.
        resultIntent.putExtra("DefectBundle", defect);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
