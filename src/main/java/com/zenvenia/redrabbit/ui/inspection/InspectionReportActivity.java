/*
 * Shows an inspection's report as a sticky-header list: a summary header, then either checklist
 * items with areas and signatures or defects with their locations, plus a footer holding a second
 * add-signature button when the inspection has areas. Data is loaded off the main thread by
 * LoadReportTask, which calls loadData to fill the checklist, area and signature fields. Then, 200
 * ms after the task finishes, populateList and toggleProgress run on the main thread. reloadData
 * starts every load, both at creation and after a signature is saved, and keeps loadTask pointing
 * at the newest task so results from older tasks are dropped. Deleting a signature goes from the
 * checklist adapter callback through a confirmation dialog to the database and then the adapter.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ChecklistReportAdapter;
import com.zenvenia.redrabbit.adapters.DefectReportAdapter;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.images.ChecklistImagesActivity;
import com.zenvenia.redrabbit.ui.images.ImageActivity;
import com.zenvenia.redrabbit.ui.images.ImageViewDialog;
import com.zenvenia.redrabbit.ui.signatures.SignatureActivity;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InspectionReportActivity extends BaseActivity {
    /**
     * Parcelled inspection from the launching intent; it drives every query here and is passed on
     * under the same "InspectionBundle" key to the signature and image screens.
     */
    private Inspection inspection;
    /**
     * The newest load; a task's result is applied only while this still points at it, and that
     * task's delivering runnable resets it to null.
     */
    private LoadReportTask loadTask;
    private ProgressBar progressBar; /* loading indicator */
    private StickyListHeadersListView listView;
    /**
     * Written by loadData on the background thread and read by populateList on the main thread
     * once the task has delivered.
     */
    private List<ChecklistItem> checklistItems;
    private List<Area> areas;
    private List<Signature> signatures;
    /**
     * Stays null for defect reports; the signatures button and its click handler check it.
     */
    private ChecklistReportAdapter checklistAdapter;
    /**
     * Kept for the activity's lifetime because both loadData and deleteSignature use it.
     */
    private SignatureDataSource signatureDataSource;
    private ImageButton returnToTopButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A signature saved from openSignatureActivity triggers a full reload.
        if (resultCode == RESULT_OK && requestCode == SignatureActivity.SIGNATURE_REQUEST_CODE) {
            reloadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_report);
        getSupportActionBar().setTitle("Inspection Overview");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progress_indicator);
        signatureDataSource = new SignatureDataSource(this);

        Intent intent = getIntent();
        inspection = intent.getParcelableExtra("InspectionBundle");

        // Starts the first background load; the list stays empty until LoadReportTask delivers.
        reloadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from scheduling a list fill for a task that has not yet
        // finished.
        if (loadTask != null) {
            loadTask.cancel(false);
        }

        // Detaches the adapter's callback so the adapter no longer calls back into this activity.
        if (checklistAdapter != null) {
            checklistAdapter.setChecklistReportCallback(null);
        }

        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow acts as back; the item is still passed on to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the main thread after each load. The header is added only on the first call, so
     * later loads do not rebuild it, and the footer is added once and only when the inspection has
     * areas. The adapter, however, is rebuilt every time from the freshly loaded fields.
     */
    private void populateList(){
        listView = findViewById(R.id.list);

        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(createHeaderView());
        }

        if (listView.getFooterViewsCount() == 0 && areas.size() > 0) {
            listView.addFooterView(createFooterView());
        }

        // Checklist reports get an adapter with items, areas and signatures plus callbacks; other
        // reports get a defect adapter and leave checklistAdapter null.
        if (inspection.isChecklistReport()) {
            checklistAdapter = new ChecklistReportAdapter(this, checklistItems, areas, signatures, inspection.getStatus());
            listView.setAdapter(checklistAdapter);

            checklistAdapter.setChecklistReportCallback(new ChecklistReportAdapter.ChecklistReportCallback() {
                @Override
                public void onDeleteSignature(Signature signature, int pos) {
                    confirmDeleteSignature(signature, pos);
                }
                @Override
                public void onViewPhotos(List<Image> images) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The cast requires the adapter to hand over an ArrayList, otherwise it throws
                    // ClassCastException.
                    ImageViewDialog.newInstance(null, (ArrayList<Image>) images, inspection.getPropertyReference()).show(fragmentManager, "image_dialog");
                }
            });

        } else {
            // defect report
            DefectDataSource defectDataSource = new DefectDataSource(this);
            defectDataSource.open();
            // Defects are queried here on the main thread, unlike the checklist data, which
            // loadData fetches in the background.
            List<Defect> defects = defectDataSource.findAll(inspection, "ALL");
            List<String> locations = defectDataSource.findAllLocations(inspection, "ALL");
            DefectReportAdapter defectAdapter = new DefectReportAdapter(this, defects, locations);
            listView.setAdapter(defectAdapter);
        }

        // Called after the adapter is set, since it reads checklistAdapter to decide visibility.
        setupSignaturesButton();

        returnToTopButton = findViewById(R.id.button_return_to_top);
        returnToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                // The button shows once the sticky header belongs to an item past position 0, and
                // hides again back at the top.
                if (itemPosition > 0) {
                    returnToTopButton.setVisibility(View.VISIBLE);
                } else {
                    returnToTopButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void openSignatureActivity() {
        Intent intent = new Intent(InspectionReportActivity.this, SignatureActivity.class);
        intent.putExtra("InspectionBundle", inspection);
        // onActivityResult matches this request code to reload after a save.
        startActivityForResult(intent, SignatureActivity.SIGNATURE_REQUEST_CODE);
    }

    /**
     * Only assigns the three fields; views are touched later by populateList on the main thread.
     */
    private void loadData() {
        ChecklistDataSource checklistDataSource = new ChecklistDataSource(this);
        checklistDataSource.open();
        checklistItems = checklistDataSource.getChecklistItemsForInspection(inspection.getInspectionUUID());
        areas = checklistDataSource.getAreas(inspection.getInspectionUUID());

        // The signature source is opened again on every load.
        signatureDataSource.open();
        signatures = signatureDataSource.findSignatures(inspection);
    }

    private void reloadData() {
        // Cancelling the earlier task means its onPostExecute will not run, and its pending
        // runnable finds another loadTask, so only the latest load fills the list.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        } else {
            // Shows the indicator, unless an earlier load still shows it. The latest load's
            // runnable toggles it once more to hide it.
            toggleProgress();
        }
        // The new task holds the activity only weakly.
        loadTask = new LoadReportTask(this);
        loadTask.execute();
    }

    private void setupSignaturesButton() {
        Button btn = listView.findViewById(R.id.signatures_link_button);
        // Hidden for defect reports and when there are no signatures; for example, 1 gives "1
        // signature recorded" and 3 gives "3 signatures recorded".
        if (signatures.size() == 0 || checklistAdapter == null) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            String text = signatures.size() == 1 ? "1 signature recorded" : signatures.size() + " signatures recorded";
            btn.setText(text);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checklistAdapter != null) {
                    // Scrolls to the adapter's last position.
                    listView.smoothScrollToPosition(checklistAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * Flips between VISIBLE and INVISIBLE rather than setting a state, so calls must pair up. A
     * reload with no task shows the bar and the newest task's runnable hides it. A reload while a
     * load is pending adds no flip, so two overlapping loads still end with the bar hidden.
     */
    private void toggleProgress() {
        if (progressBar == null) return;
        progressBar.setVisibility(progressBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private View createHeaderView() {
        LayoutInflater li = getLayoutInflater();
        View headerView = li.inflate(R.layout.dialog_inspection_summary_title, null, false);

        // Check if the inspection is 'signed' (i.e. has at least 1 signature)
        boolean allocated = "Allocated".equalsIgnoreCase(inspection.getStatus());
        // The alert also needs the status to equal "Allocated", ignoring case; any other status
        // hides it even when signatures exist.
        boolean signed = allocated && signatures.size() > 0;
        headerView.findViewById(R.id.inspection_signed_alert).setVisibility(
                signed ? View.VISIBLE : View.GONE);

        // Property
        TextView propertyRefView = headerView.findViewById(R.id.tv_property_reference);
        propertyRefView.setText(inspection.getPropertyReference());

        // Inspection Type
        TextView inspectionTypeView = headerView.findViewById(R.id.tv_inspection_type);
        inspectionTypeView.setText(inspection.getType() + " Inspection");

        // Inspection Date
        TextView dateTypeView = headerView.findViewById(R.id.tv_date_type);
        dateTypeView.setText(inspection.getFormattedInspectionDate());

        // Landlord
        if (inspection.getLandlordName() == null || inspection.getLandlordName().trim().isEmpty()) {
            View landlordContainer = headerView.findViewById(R.id.landlord_label_container);
            landlordContainer.setVisibility(View.INVISIBLE);
        } else {
            TextView landlordView = headerView.findViewById(R.id.tv_landlord);
            landlordView.setText(inspection.getLandlordName());
        }

        // Tenant
        if (inspection.getTenantName() == null || inspection.getTenantName().trim().isEmpty()) {
            View tenantContainer = headerView.findViewById(R.id.tenant_label_container);
            tenantContainer.setVisibility(View.INVISIBLE);
        } else {
            TextView tenantView = headerView.findViewById(R.id.tv_tenant);
            tenantView.setText(inspection.getTenantName());

        }

        // Inspector name
        String inspectorName = UserUtils.getInspectorName(this);
        if (inspectorName == null || inspectorName.isEmpty()) {
            View inspectorContainer = headerView.findViewById(R.id.inspector_label_container);
            inspectorContainer.setVisibility(View.INVISIBLE);
        } else {
            TextView inspectorView = headerView.findViewById(R.id.tv_inspector);
            inspectorView.setText(inspectorName);
        }

        // Comments
        TextView commentsView = headerView.findViewById(R.id.tv_inspection_comments);
        commentsView.setText(inspection.getComments());

        // Images
        View imagesView = headerView.findViewById(R.id.view_images);
        imagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Checklist reports open the checklist image screen and others the plain image
                // screen; both receive the inspection.
                if(inspection.isChecklistReport()) {
                    intent = new Intent(InspectionReportActivity.this, ChecklistImagesActivity.class);
                } else {
                    intent = new Intent(InspectionReportActivity.this, ImageActivity.class);
                }
                intent.putExtra("InspectionBundle", inspection);
                startActivity(intent);
            }
        });

        // Add signature
        AppCompatButton signatureButton = headerView.findViewById(R.id.add_signature);
        // Only allocated inspections can take new signatures; for any other status the button is
        // removed from the layout.
        if(inspection.isStatus("Allocated")) {
            signatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSignatureActivity();
                }
            });
        } else {
            signatureButton.setVisibility(View.GONE);
        }
        return headerView;
    }

    /**
     * Builds a second add-signature button under the same status rule as the header's.
     */
    private View createFooterView() {
        LayoutInflater li = getLayoutInflater();
        View footerView = li.inflate(R.layout.dialog_inspection_summary_footer, null, false);
        AppCompatButton signatureButton = footerView.findViewById(R.id.add_signature);
        if(inspection.isStatus("Allocated")) {
            signatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSignatureActivity();
                }
            });
        } else {
            signatureButton.setVisibility(View.GONE);
        }
        return footerView;
    }

    /**
     * Only reached through the checklist adapter's delete callback, so checklistAdapter is set.
     * The signature is removed from the database first, then from the adapter at the given
     * position.
     */
    private void deleteSignature(Signature s, int position) {
        signatureDataSource.delete(s);
        checklistAdapter.removeSignature(s, position);
    }

    private void confirmDeleteSignature(final Signature s, final int position) {
        String message = "Are you sure you want to remove this signature from the inspection?";
        // A null or empty signatory name falls back to the generic message.
        if (s.getSignatoryName() != null && !s.getSignatoryName().isEmpty()) {
            message = "Are you sure you want to remove the signature of "+ s.getSignatoryName() + " from the inspection?";
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete Signature")
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSignature(s, position);
                    }
                })
                .show();
    }

    /**
     * Holds the activity through a WeakReference so a pending task does not keep a destroyed
     * activity alive; each step gives up when the reference is cleared or the activity is
     * finishing.
     */
    private static class LoadReportTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<InspectionReportActivity> activityRef;

        LoadReportTask(InspectionReportActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InspectionReportActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.loadData();
                // onPostExecute does not read this Boolean result; it checks the activity again
                // instead.
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            final InspectionReportActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // new Handler() binds to the main looper here because onPostExecute runs on the
                // main thread; the list fill then waits 200 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A later reloadData replaced loadTask, so this result is stale and
                        // dropped; the newer task's runnable does the fill and the progress
                        // toggle.
                        if (activity.loadTask != LoadReportTask.this) return;
                        activity.populateList();
                        activity.toggleProgress();
                        // Clearing the field lets the next reloadData show the progress bar again
                        // instead of treating a load as still pending.
                        activity.loadTask = null;
                    }
                }, 200);
            }
        }
    }
}
