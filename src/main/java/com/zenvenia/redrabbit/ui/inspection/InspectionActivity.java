/*
 * Hosts the overview of one inspection that arrives as the "InspectionBundle" intent extra, and
 * serves as the overview fragment's callback. Saving stamps the inspection's update time, writes
 * it through InspectionDataSource and posts an InspectionUpdateEvent on the app bus. The
 * navigation callbacks forward the inspection to the area, image or report screens. Whether the
 * inspection has signatures is rechecked on create and on every resume, and that flag sends
 * viewDefects to the report instead of the editable areas.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.content.Intent;
import android.os.Bundle;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.area.DefectAreasActivity;
import com.zenvenia.redrabbit.ui.checklist.ChecklistAreasActivity;
import com.zenvenia.redrabbit.ui.images.ChecklistImagesActivity;
import com.zenvenia.redrabbit.ui.images.ImageActivity;

public class InspectionActivity extends BaseActivity implements InspectionOverviewFragment.InspectionOverviewCallback {

    private Inspection inspection;
    /**
     * Read by viewDefects. It is refreshed in onResume, so signatures added on another screen take
     * effect on return.
     */
    private boolean hasSignatures = false;
    private InspectionDataSource inspectionDataSource;

    private void updateHasSignatures() {
        SignatureDataSource signatureDataSource = new SignatureDataSource(this);
        signatureDataSource.open();
        // Any non-empty result counts as signed.
        if (signatureDataSource.findSignatures(inspection).size() > 0) {
            hasSignatures = true;
        } else {
            hasSignatures = false;
        }
    }

    private void showOverviewFragment() {
        // The overview is only shown for the statuses that isStatus accepts here. Otherwise
        // main_content stays empty.
        if (inspection.isStatus("Allocated", "scheduled")) {
            InspectionOverviewFragment inspectionOverviewFragment;
            inspectionOverviewFragment = (InspectionOverviewFragment)
                    getSupportFragmentManager().findFragmentByTag("inspection_overview_fragment");
            // The tag lookup reuses a fragment the manager already holds, for example after the
            // activity is recreated. Only a new fragment is given the inspection as arguments.
            if (inspectionOverviewFragment == null) {
                inspectionOverviewFragment = new InspectionOverviewFragment();

                Bundle args = new Bundle();
                args.putParcelable("InspectionBundle", inspection);
                inspectionOverviewFragment.setArguments(args);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content, inspectionOverviewFragment, "inspection_overview_fragment")
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_view);

        setDefaultHomeAsUpEnabled();
        setToolbarTitle("Inspection Overview");

        inspectionDataSource = new InspectionDataSource(this);
        // Must come before showOverviewFragment and updateHasSignatures, which both read the
        // inspection.
        inspection = getIntent().getParcelableExtra("InspectionBundle");

        showOverviewFragment();
        updateHasSignatures();
    }

    @Override
    public void onHomeAsUpPressed() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        updateHasSignatures();
        super.onResume();
    }

    @Override
    public void updateInspection(Inspection inspection) {
        // The data source is opened on every save before the update. The event is posted only
        // after the write, so listeners see the stored state.
        inspection.setUpdatedOn(System.currentTimeMillis());
        inspectionDataSource.open();
        inspectionDataSource.update(inspection);
        InspectionApp.bus.post(new InspectionUpdateEvent(inspection));
    }

    @Override
    public void viewDefects(Inspection inspection) {
        // A signed inspection can no longer be edited, so show its report instead
        if (hasSignatures) {
            openInspectionReport(inspection);
            return;
        }
        // Compared case-insensitively. Any other reporting type, including null, opens
        // DefectAreasActivity.
        if ("Checklist".equalsIgnoreCase(inspection.getReportingType())) {
            Intent areaIntent = new Intent(this, ChecklistAreasActivity.class);
            areaIntent.putExtra("InspectionBundle", inspection);
            startActivity(areaIntent);
        } else {
            Intent areaIntent = new Intent(this, DefectAreasActivity.class);
            areaIntent.putExtra("InspectionBundle", inspection);
            startActivity(areaIntent);
        }
    }

    @Override
    public void viewImages(Inspection inspection) {
        Intent imagesIntent;
        // Uses isChecklistReport to choose the screen, unlike viewDefects, which compares the
        // reporting type string.
        if (inspection.isChecklistReport()) {
            imagesIntent = new Intent(this, ChecklistImagesActivity.class);
        } else {
            imagesIntent = new Intent(this, ImageActivity.class);
        }
        imagesIntent.putExtra("InspectionBundle", inspection);
        startActivity(imagesIntent);
    }

    @Override
    public void viewReport(Inspection inspection) {
        openInspectionReport(inspection);
    }

    /**
     * Shared by viewReport and by the signed branch of viewDefects.
     */
    private void openInspectionReport(Inspection inspection) {
        Intent reportIntent = new Intent(this, InspectionReportActivity.class);
        reportIntent.putExtra("InspectionBundle", inspection);
        startActivity(reportIntent);
    }
}
