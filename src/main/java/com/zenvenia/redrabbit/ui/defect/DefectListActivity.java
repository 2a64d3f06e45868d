package com.zenvenia.redrabbit.ui.defect;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.BaseActivity;

/**
 * Activity for displaying the list of defects.
 *
 * Defects for an inspection are handled by the DefectListFragment object and then
 * passed to DefectListActivity via callback interface
 */
public class DefectListActivity extends BaseActivity implements DefectListFragment.DefectListCallback {

    private ImageDataSource imageDataSource;
    private Inspection inspection;
    
    private void setUpToolbar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(inspection.getPropertyReference());
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public void createNewDefect() {

        Intent intent = new Intent(this, DefectActivity.class);
        intent.putExtra("InspectionBundle", inspection);
        // Request code 47 is shared by every DefectActivity launch here and is the only code
        // onActivityResult handles.
        startActivityForResult(intent, 47);
    }

    @Override
    public void createNewDefectFromLocation(String location) {

        Intent intent = new Intent(this, DefectActivity.class);
        intent.putExtra("InspectionBundle", inspection);
        // DefectActivity uses this location for its toolbar title and photo folder.
        intent.putExtra("location", location);
        startActivityForResult(intent, 47);
    }

    /**
     * Reloads the defect list with the defect returned from DefectActivity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 47) {
            if (resultCode == RESULT_OK) {
                // A returned defect rebuilds the list fragment so that the defect's location group
                // opens expanded. A cancelled result leaves the list as it is.
                if (data.getParcelableExtra("DefectBundle") != null) {
                    showDefectList(data.getParcelableExtra("DefectBundle"));
                }
            }
        }
    }

    /**
     * Initializes DefectListFragment and binds currently selected inspection object
     * to the fragment
     *
     * @param savedInstanceState Bundle is not null if activity is being restored
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_list);
        imageDataSource = new ImageDataSource(this);

        if (getIntent().getExtras() != null) {
            inspection = getIntent().getParcelableExtra("InspectionBundle");
        }

        // On restore the fragment manager reattaches the existing list fragment. Replacing it
        // would reload for nothing and drop its state.
        if(savedInstanceState == null) {
            showDefectList(null);
        }

        setUpToolbar();
    }

    @Override
    public void onDefectDeleted(Defect defect) {

        imageDataSource.open();
        // The fragment has already removed the defect from the adapter and the defect table. This
        // call removes the images stored for it.
        imageDataSource.delete(defect);

    }

    @Override
    public void onDefectSelected(Defect defect) {

        Intent intent = new Intent(this, DefectActivity.class);
        intent.putExtra("InspectionBundle", inspection);
        // Unlike the create paths, the existing defect is passed so that DefectActivity edits it.
        intent.putExtra("DefectBundle", defect);

        startActivityForResult(intent, 47);

    }

    /**
     * Show the defect list fragment for the current inspection,
     * expanding the location of the given defect if not null
     */
    private void showDefectList(Defect defect){

        // A new fragment instance reloads locations and defects from the database using the stored
        // filter.
        DefectListFragment newDefectListFragment = DefectListFragment.newInstance(inspection, defect);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.main_content, newDefectListFragment, "defect_list_fragment").commit();
    }
}
