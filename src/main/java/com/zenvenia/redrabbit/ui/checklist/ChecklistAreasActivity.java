/*
 * Shows the checklist areas of one inspection and lets the user add, rename, delete and open them,
 * or paste a checklist copied from another inspection. The inspection arrives as a parcelable
 * intent extra, and its areas are loaded from ChecklistDataSource into the areas field that backs
 * AreaListAdapter. Area edits go to the database first and then to the adapter; deletions also
 * queue a WorkManager job. A paste runs through a dialog, copyInspectionChecklist and the static
 * CopyChecklistTask, which copies or merges in the background and reports back through
 * onCopyFinished. The progress dialog field is shared by that task, onStop and onCopyFinished.
 */
package com.zenvenia.redrabbit.ui.checklist;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.AreaListAdapter;
import com.zenvenia.redrabbit.adapters.DefaultChecklistSetAdapter;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.InspectionClipboardEntry;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.custom.StateRecyclerView;
import com.zenvenia.redrabbit.utils.CommonIntents;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.HideKeyboard;
import com.zenvenia.redrabbit.utils.InspectionCopyHelper;
import com.zenvenia.redrabbit.workers.ChecklistAreaDeletedWorker;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists the checklist areas of an inspection.
 */
public class ChecklistAreasActivity extends BaseActivity implements AreaListAdapter.AreaItemListener, View.OnClickListener {

    /**
     * Loaded by loadAreas and read by isAreaNameUnique and getAreaCount; reassigned after a paste,
     * when the recycler view is rebuilt.
     */
    private List<Area> areas;
    /**
     * Taken from the "InspectionBundle" extra; every area, clipboard and copy operation here is
     * scoped to its UUID.
     */
    private Inspection inspection;
    private AreaListAdapter areaAdapter;
    /**
     * Only set while a copy is shown as running; onStop dismisses it and sets it back to null, and
     * onCopyFinished treats a null or hidden dialog as meaning no result should be shown.
     */
    private ProgressDialog progressDialog;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Opened before each use throughout the class; also reached directly by CopyChecklistTask from
     * its background thread.
     */
    private ChecklistDataSource checklistDataSource;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_list);
        // Registers for event bus posts such as handleArea; onDestroy unregisters, so the pair
        // must stay matched to avoid delivering to a destroyed activity.
        InspectionApp.bus.register(this);

        checklistDataSource = new ChecklistDataSource(this);
        // The activity expects this extra to be present, because the very next calls read its
        // fields without a null check.
        inspection = getIntent().getParcelableExtra("InspectionBundle");

        setDefaultHomeAsUpEnabled();
        setToolbarTitle(inspection.getPropertyReference() + " " + inspection.getType());
        // Order matters: the adapter built in setupRecyclerView takes the list loaded here.
        // showUsableClipboardEntry needs the coordinatorLayout found in setupRecyclerView for its snackbar.
        loadAreas();
        setupRecyclerView();
        showUsableClipboardEntry();
    }

    @Subscribe
    public void handleArea(Area area){
        areaAdapter.insertOrUpdateArea(area);
    }

    @Override
    public void onAreaLongClick(Area area) {
        showEditAreaDialog(area);
    }

    @Override
    public void onAreaSelected(Area area) {
        // The inspection is put under both "InspectionBundle" and "Inspection", alongside the
        // selected area, for ChecklistActivity to read.
        Intent intent = new Intent(this, ChecklistActivity.class);
        intent.putExtra("InspectionBundle", inspection);
        intent.putExtra("Area", area);
        intent.putExtra("Inspection", inspection);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_add_area) {
            showAddAreaDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.checklist_areas_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        InspectionApp.bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;
            case R.id.duplicate_checklist:
                // If a usable clipboard entry exists, its paste snackbar is shown again; otherwise
                // a help article on copying inspections is opened instead.
                if (!showUsableClipboardEntry()){
                    CommonIntents.intentOpenKnowledgeBase(this, "https://help.example/article/263-faq---how-do-i-copy-an-inspection-on-the-device");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the dialog from outliving the visible activity, and the null marks
        // that a later copy result must not be shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    /**
     * Initialise the recyclerview
     */
    private void setupRecyclerView() {
        // Stored for the snackbars; showUsableClipboardEntry and the copy result both anchor to
        // it.
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        StateRecyclerView recyclerView = findViewById(R.id.area_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A fresh adapter is built on every call, so re-running this after loadAreas swaps in the
        // reloaded list.
        areaAdapter = new AreaListAdapter(this, areas);
        areaAdapter.setAreaItemListener(this);
        View emptyView = findViewById(R.id.empty_areas_layout);
        recyclerView.setEmptyView(emptyView);
        // The empty view starts hidden; the recycler view is given it to manage from here on.
        emptyView.setVisibility(View.GONE);
        recyclerView.setAdapter(areaAdapter);
        findViewById(R.id.fab_add_area).setOnClickListener(this);
    }

    private void saveArea(Area area){
        //Save the area
        checklistDataSource.open();
        checklistDataSource.updateArea(area);
        // notify the adapter
        areaAdapter.insertOrUpdateArea(area);
    }

    /**
     * Show the add new item dialog
     */
    private void showAddAreaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_inspection_area_checklist, null);

        final AutoCompleteTextView newAreaNameEdit = dialogView.findViewById(R.id.area_name_edit_text);
        // Names pass the shared input filter and are capped at 30 characters.
        newAreaNameEdit.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(30)});

        // Suggestions come from the defect location string array, but any typed name is accepted.
        String[] defaultOptions = getResources().getStringArray(R.array.defect_locations_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, defaultOptions);
        newAreaNameEdit.setAdapter(adapter);

        final AppCompatSpinner checklistSetSpinner = dialogView.findViewById(R.id.default_checklist_sets);
        checklistDataSource.open();
        // The spinner lists every default checklist set; it only affects the new area when the
        // switch is on.
        List<DefaultChecklistSet> checklistSetList = checklistDataSource.getChecklistSets();
        DefaultChecklistSetAdapter defaultChecklistSetAdapter = new DefaultChecklistSetAdapter(this, checklistSetList);
        checklistSetSpinner.setAdapter(defaultChecklistSetAdapter);

        final TextView hintTextView = dialogView.findViewById(R.id.checklist_usage_hint);

        final SwitchCompat useChecklistSetSwitch = dialogView.findViewById(R.id.switch_use_checklist);
        useChecklistSetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch shows the spinner and swaps the hint text to match whether a
                // checklist set will be used.
                checklistSetSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                hintTextView.setText(getString(isChecked ? R.string.hint_use_checklist_set : R.string.hint_dont_use_checklist_set));
            }
        });

        builder.setTitle(getString(R.string.dialog_title_new_area))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_add_area), null)
                .setNegativeButton(getString(R.string.dialog_cancel_add_area), null);
        // The positive listener is passed as null and replaced after show, so the dialog no longer
        // closes on its own; it stays open with an error until dismiss is called for a valid name.
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a name made only of spaces counts as empty.
                String areaName = newAreaNameEdit.getText().toString().trim();
                if (areaName.length() > 0) {
                    // Passing null as the area compares against every listed area, so "Kitchen" is
                    // refused when "kitchen" already exists.
                    if (isAreaNameUnique(null, areaName)) {
                        DefaultChecklistSet defaultChecklistSet = null;
                        if (useChecklistSetSwitch.isChecked()){
                            // Left null when the switch is off, which adds the area without a
                            // default checklist set.
                            defaultChecklistSet = (DefaultChecklistSet) checklistSetSpinner.getSelectedItem();
                        }
                        HideKeyboard.hideSoftKeyboard(ChecklistAreasActivity.this);
                        addArea(areaName, defaultChecklistSet);
                        dialog.dismiss();
                    } else {
                        ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setError(getString(R.string.message_error_area_exists));
                        ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setErrorEnabled(true);
                    }
                } else {
                    ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setError(getString(R.string.message_error_area_name_empty));
                    ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setErrorEnabled(true);
                }
            }
        });
    }

    private void loadAreas(){
        // Fetches the areas for this inspection's UUID and replaces the field; the adapter only
        // sees the new list once setupRecyclerView runs again.
        checklistDataSource.open();
        areas = checklistDataSource.getAreas(inspection.getInspectionUUID());
    }

    private void showPasteChecklistDialog(final InspectionClipboardEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_confirm_checklist_copy, null);

        TextView confirmMsg = dialogView.findViewById(R.id.confirmation_message);
        final TextView imageCopyHintTextView = dialogView.findViewById(R.id.photo_copy_hint);

        final SwitchCompat copyImagesSwitch = dialogView.findViewById(R.id.switch_copy_images);
        // The photo hint text follows the copy images switch.
        copyImagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                imageCopyHintTextView.setText(getString(isChecked ? R.string.hint_copy_photos : R.string.hint_dont_copy_photos));
            }
        });

        final TextView replaceChecklistHintTextView = dialogView.findViewById(R.id.replace_checklist_hint);
        final SwitchCompat replaceChecklistSwitch = dialogView.findViewById(R.id.switch_replace_checklist);

        replaceChecklistSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // With replace off, the hint depends on the copy images switch as it stands at the
                // moment replace is toggled.
                if (isChecked){
                    replaceChecklistHintTextView.setText(getString(R.string.hint_replace_checklist));
                } else {
                    replaceChecklistHintTextView.setText(copyImagesSwitch.isChecked() ? getString(R.string.hint_dont_replace_checklist) : getString(R.string.hint_dont_replace_checklist_no_photos));
                }
            }
        });


        // Names the source inspection's type and date and the current inspection's type so the
        // user can confirm the right copy.
        confirmMsg.setText("The checklist from the " +
                entry.getInspectionType() +
                " inspection on " +
                DateUtils.toSimplePrintFormat(entry.getInspectionDate()) +
                " will be copied to this " + inspection.getType() +
                " inspection.");
        // The builder keeps the last label and listener given for each button, so Paste and the
        // plain Cancel are the buttons that take effect.
        builder.setTitle("Paste copied checklist")
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_add_area), null)
                .setNegativeButton(getString(R.string.dialog_cancel_add_area), null)
                .setPositiveButton(R.string.dialog_action_paste, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch states are read only when Paste is pressed, so toggles made
                        // before then all count.
                        copyInspectionChecklist(entry, copyImagesSwitch.isChecked(), replaceChecklistSwitch.isChecked());
                    }
                })
                .setNegativeButton(R.string.dialog_action_cancel, null);
        builder.show();
    }

    /**
     * Static and holding the activity through a WeakReference, so a running copy does not keep a
     * finished activity in memory.
     */
    private static class CopyChecklistTask extends AsyncTask<InspectionClipboardEntry, Integer, Boolean> {

        private WeakReference<ChecklistAreasActivity> activityRef;

        CopyChecklistTask(ChecklistAreasActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(InspectionClipboardEntry... params) {
            // Only the first entry is used; copyInspectionChecklist fills in its source
            // inspection, current inspection and both flags before execute.
            InspectionClipboardEntry entry = params[0];
            // Stays false when the activity is gone or finishing, in which case no database work
            // is done at all.
            boolean result = false;
            ChecklistAreasActivity checklistAreasActivity = activityRef.get();
            if ((checklistAreasActivity != null) && !checklistAreasActivity.isFinishing()){
                // clear current checklist and replace with the copy
                if (entry.shouldReplaceChecklist()){
                    checklistAreasActivity.checklistDataSource.open();
                    // This count uses the inspector and inspection UUIDs of the entry's current
                    // inspection, which copyInspectionChecklist sets to this activity's
                    // inspection.
                    long areaCount = checklistAreasActivity.checklistDataSource.getChecklistAreasCountForInspection(entry.getCurrentInspection().getInspectorUUID(), entry.getCurrentInspection().getInspectionUUID());
                    // only clear if there are areas to clear
                    if (areaCount > 0){
                        checklistAreasActivity.checklistDataSource.open();
                        checklistAreasActivity.checklistDataSource.clearChecklistForInspection(checklistAreasActivity.inspection);
                    }
                }

                // check to see if an empty checklist or ignore or replace is currently set.
                checklistAreasActivity.checklistDataSource.open();
                // Counted again after any clearing so the choice below sees the state left by the
                // replace step.
                long currentAreasCount = checklistAreasActivity.checklistDataSource.getChecklistAreasCountForInspection(checklistAreasActivity.inspection.getInspectorUUID(), checklistAreasActivity.inspection.getInspectionUUID());
                // Example: replace off with 3 existing areas gives a merge; replace off with 0
                // areas, or replace on, gives a full copy into the now empty checklist.
                if (entry.shouldReplaceChecklist() || currentAreasCount <= 0){
                    checklistAreasActivity.checklistDataSource.open();
                    checklistAreasActivity.checklistDataSource.createChecklistCopy(checklistAreasActivity.inspection, entry.getCopiedInspection(), entry.shouldCopyPhotos());
                } else {
                    //we have an existing checklist, merge into it
                    checklistAreasActivity.checklistDataSource.open();
                    // The merge adds what differs from the copied inspection into the existing
                    // checklist instead of replacing it.
                    checklistAreasActivity.checklistDataSource.mergeChecklistDifference(checklistAreasActivity.inspection, entry.getCopiedInspection(), entry.shouldCopyPhotos());
                }
                // True means the branches ran without throwing; the data source calls return
                // nothing that is checked here.
                result = true;

            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            ChecklistAreasActivity checklistAreasActivity = activityRef.get();
            if ((checklistAreasActivity != null) && !checklistAreasActivity.isFinishing()) {
                // Runs on the UI thread before the background work, so the non-cancelable progress
                // dialog is up while copying.
                checklistAreasActivity.showCopyProgressDialog();
                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ChecklistAreasActivity checklistAreasActivity = activityRef.get();
            // A result that arrives while the activity is stopped is dropped. onStop has already
            // dismissed the progress dialog in that case.
            if ((checklistAreasActivity != null) && !checklistAreasActivity.isFinishing()
                    && checklistAreasActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // The result goes to onCopyFinished, which waits for the progress dialog before
                // showing it.
                checklistAreasActivity.onCopyFinished(result);
            }
        }
    }

    private void showDeleteAreaDialog(final Area area) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.dialog_delete_area));
        // The message names the area and warns that its checklist items and photos go with it.
        alertDialog.setMessage("Are you sure you want to delete area " +
                area.getName() + " and all its checklist items and photos?" + " This cannot be undone.");
        alertDialog.setPositiveButton(getString(R.string.dialog_action_delete_area), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming performs the deletion; cancel leaves the area untouched.
                deleteArea(area);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.dialog_action_cancel), null);
        alertDialog.show();
    }

    private void showCopyProgressDialog() {
        // Replaces any earlier instance in the shared field that onStop and onCopyFinished check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.dialog_title_copying_checklist));
        progressDialog.setMessage(getString(R.string.dialog_progress_copying_inspection));
        // Not cancelable, so back presses cannot hide it while the copy runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns true if there is an accessible clipboard entry. If an inspection and clipboard entry is valid, it shows the clipboard bar.
     * @return whether a usable clipboard entry was found
     */
    private boolean showUsableClipboardEntry() {
        boolean validClipboardItem = false;
        // Usability is decided against this inspection's property UUID, inspection UUID and date.
        if (InspectionCopyHelper.hasUsableClipboardEntry(this, inspection.getPropertyUUID(),inspection.getInspectionUUID(), inspection.getInspectionDate())){
            showClipboardSnackbar(InspectionCopyHelper.getClipboardEntry(this));
            validClipboardItem = true;
        }
        // The result lets the menu handler fall back to the help article when nothing can be
        // pasted.
        return validClipboardItem;
    }

    private void showClipboardSnackbar(@NonNull final InspectionClipboardEntry entry){
        String message = entry.getPropertyRef() + " has an " + entry.getInspectionType() + " inspection copied to clipboard.";
        // LENGTH_INDEFINITE keeps the bar visible until it is dismissed or replaced, so the paste
        // offer stays up.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("Paste", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paste opens the confirmation dialog rather than copying straight away.
                showPasteChecklistDialog(entry);
            }
        });
        snackbar.show();
    }

    private void showEditAreaDialog(final Area area) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_inspection_area, null);

        final AutoCompleteTextView areaNameEdit = dialogView.findViewById(R.id.area_name_edit_text);
        // The same input filter and 30-character limit as the add dialog.
        areaNameEdit.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(30)});

        String[] defaultOptions = getResources().getStringArray(R.array.defect_locations_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, defaultOptions);
        areaNameEdit.setAdapter(adapter);

        // Pre-filled with the current name, so saving unchanged text does nothing.
        areaNameEdit.setText(area.getName());
        builder.setView(dialogView);

        builder.setTitle("Edit Area")
                .setPositiveButton(getString(R.string.dialog_action_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String areaName = areaNameEdit.getText().toString().trim();
                        if (areaName.length() > 0) {
                            // Only a changed name is checked and saved.
                            if (!areaName.equals(area.getName())) {
                                // Passing the area itself excludes it by reference, so renaming
                                // "Hall" to "HALL" is not refused as a clash with itself.
                                if (isAreaNameUnique(area, areaName)) {
                                    // Persist
                                    area.setName(areaName);
                                    saveArea(area);
                                } else {
                                    HideKeyboard.hideSoftKeyboard(ChecklistAreasActivity.this);
                                    // A clash is reported in a separate dialog, since this dialog
                                    // closes once the button is pressed.
                                    showRenameErrorDialog(area, areaName);
                                }
                            }
                        } else {
                            ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setError(getString(R.string.message_error_area_name_empty));
                            ((TextInputLayout)dialogView.findViewById(R.id.area_name_input_layout)).setErrorEnabled(true);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_action_cancel), null)
                .setNeutralButton(getString(R.string.dialog_action_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete goes through a confirmation dialog first.
                        showDeleteAreaDialog(area);
                    }
                });
        // Not cancelable, so back presses and outside touches do not dismiss it; only a button
        // closes it.
        builder.setCancelable(false).show();
    }

    /**
     * Copy Inspection Checklist Items and Images
     */
    private void copyInspectionChecklist(InspectionClipboardEntry entry, boolean copyImages, boolean replaceChecklist) {
        //Get the Inspection
        InspectionDataSource inspectionDataSource = new InspectionDataSource(this);
        inspectionDataSource.open();
        // The source is looked up by the UUID stored in the clipboard entry; a null means it is no
        // longer in the database.
        Inspection inspectionToCopy = inspectionDataSource.getInspection(entry.getInspectionUUID());
        if (inspectionToCopy != null) {
            entry.setCopiedInspection(inspectionToCopy);
            entry.setCurrentInspection(inspection);
            entry.setCopyPhotos(copyImages);
            entry.setReplaceChecklist(replaceChecklist);

            // start the task to copy the checklist items and images if required
            new CopyChecklistTask(this).execute(entry);
        } else {
            // problem finding inspection.
            Snackbar.make(coordinatorLayout, "Unable to find and copy selected inspection.", Snackbar.LENGTH_SHORT).show();
        }
        // clear the clipboard once the copy operation started.
        InspectionCopyHelper.clearClipboard(ChecklistAreasActivity.this);
    }

    private void deleteArea(Area area){
        // The deletion time in epoch milliseconds is stamped on the area before it is removed.
        area.setDeletedOn(System.currentTimeMillis());
        checklistDataSource.open();
        checklistDataSource.removeArea(area);
        // The database row goes first, then the list row, then the sync job that carries the
        // area's UUID.
        areaAdapter.removeArea(area);
        enqueueDeleteSync(area);
    }

    private void enqueueDeleteSync(Area area){
        // The worker receives only the area UUID, under the key "Area".
        Data inputData = new Data.Builder()
                .putString("Area", area.getUuid())
                .build();

        // The job waits until an unmetered network is available before it runs.
        Constraints workRequestConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        OneTimeWorkRequest areaCompleteWorkRequest = new OneTimeWorkRequest.Builder(ChecklistAreaDeletedWorker.class)
                .setConstraints(workRequestConstraints)
                .setInputData(inputData)
                .addTag("delete-sync")
                .build();

        WorkManager.getInstance().enqueue(areaCompleteWorkRequest);
    }

    private void showRenameErrorDialog(Area area, String newName){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unable to rename area")
                .setMessage("Another area " + newName + " already exists.")
                .setPositiveButton(getString(R.string.dialog_action_ok), null)
                .show();
    }

    /**
     * Returns 0 when the areas list has not been loaded yet.
     */
    private int getAreaCount(){
        int count = 0;
        if (areas != null) {
            count = areas.size();
        }
        return count;
    }

    private void addArea(String name, DefaultChecklistSet defaultChecklistSet){
        // The current area count is passed in; with four areas listed, the new area receives 4.
        Area area = new Area(inspection.getPropertyReference(), inspection.getInspectionUUID(), name, getAreaCount());

        // Persist
        checklistDataSource.addArea(area, defaultChecklistSet);
        // update the ui
        areaAdapter.insertOrUpdateArea(area);
    }

    /**
     * Check if the areaName is unique, ignoring the given area itself
     */
    private boolean isAreaNameUnique(Area area, @NonNull String areaName){
        // Stays true for an empty list, so the first area added is always accepted.
        boolean isUnique = true;

        for (Area a : areas){
            // A match is skipped when it is the same object as the given area; otherwise names
            // compare ignoring case, so "Loft" clashes with "loft".
            if ((a == area) || (!a.getName().equalsIgnoreCase(areaName))){
                // no conflicts.
                continue;
            } else{
                // Found a conflict
                isUnique = false;
                break;
            }
        }
        return isUnique;
    }

    private void onCopyFinished(final boolean wasSuccessful){
        // Nothing is shown when the progress dialog was already dismissed, such as by onStop.
        if ((progressDialog != null) && progressDialog.isShowing()){
            // keep the progress dialog up briefly before showing the result
            Handler handler = new Handler();
            // The progress dialog stays up for a further 1000 ms before the result shows. The
            // check is repeated inside the delayed run because the activity may have stopped in
            // that second.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && (progressDialog != null) && progressDialog.isShowing()){
                        progressDialog.dismiss();
                        // One snackbar serves both outcomes, with the message chosen from the
                        // task's boolean result.
                        Snackbar.make(coordinatorLayout, wasSuccessful ? getString(R.string.message_copy_success) : getString(R.string.message_copy_failed), Snackbar.LENGTH_SHORT).show();
                        // The areas are reloaded and the recycler view rebuilt with a new adapter
                        // so the pasted or merged areas appear.
                        loadAreas();
                        setupRecyclerView();
                    }
                }
            }, 1000);
        }
    }

}
