/*
 * Shows and edits the checklist items of one inspection area. A background task loads the items
 * from ChecklistDataSource into a list that backs the adapter, and the adapter and
 * ChecklistDetailDialog call back into the activity for renames, photos, recommendations, focus
 * changes and saves. Loading, adding and deleting each run on an AsyncTask kept in a field, and
 * each task clears its field in onPostExecute. Load and delete only start when their field is
 * null. A delete is written locally and then a WorkManager job is queued to sync it. Photos attach
 * to selectedItem, which is saved across recreation together with the adapter's expanded-row
 * state.
 */
package com.zenvenia.redrabbit.ui.checklist;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ChecklistAdapter;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.custom.LinearLayoutManagerWithSmoothScroller;
import com.zenvenia.redrabbit.ui.custom.LoadingStateRecyclerView;
import com.zenvenia.redrabbit.ui.images.ImageViewDialog;
import com.zenvenia.redrabbit.ui.images.PhotoEnabledActivity;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.HideKeyboard;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.workers.ChecklistItemDeletedWorker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChecklistActivity extends PhotoEnabledActivity implements ChecklistAdapter.ChecklistItemCallback,
                            ChecklistDetailDialog.ChecklistItemCallback{

    private static final String logTag = LogUtils.makeLogTag("Checklist");
    /**
     * Read from the "Area" intent extra in onCreate; its name and UUID drive the title, the photo
     * folder, the photo names and the item query.
     */
    private Area area;
    /**
     * Read from the "Inspection" intent extra; it supplies the property reference, type and date
     * for the photo folder and the UUIDs stamped on new images.
     */
    private Inspection inspection;
    /**
     * Backs the adapter and the duplicate-name check. Each completed load or add replaces the
     * whole list with the task's result.
     */
    private List<ChecklistItem> checklistItems = new ArrayList<>();
    /**
     * The item that the latest dialog, menu or camera action targets. onPhotoProcessCompleted
     * attaches the returned photo to it, so it is put into the saved instance state.
     */
    private ChecklistItem selectedItem;

    private ChecklistDataSource checklistDataSource;
    private ImageDataSource imageDataSource;


    private LoadingStateRecyclerView recyclerView;
    private ChecklistAdapter checklistAdapter;
    private LinearLayoutManagerWithSmoothScroller layoutManager;

    /**
     * Kept so showProgress can swap the dialog to its spinner and AddChecklistItemTask can dismiss
     * it when the insert finishes.
     */
    private AlertDialog addItemDialog;
    /**
     * Each task field is non-null while its task runs; loadChecklistItems and deleteChecklistItem
     * skip starting a second task while theirs is set.
     */
    private DeleteChecklistItemTask deleteTask;
    private AddChecklistItemTask addTask;
    private LoadChecklistItemsTask loadTask;


    @Override
    protected String getImageDir(){
        // Builds the relative path RedRabbit/<property reference>/<type>_<folder from inspection
        // date>/<area name>, joined with the platform separator. Both area and inspection must
        // already be set.
        return  "RedRabbit" +
                File.separator +
                inspection.getPropertyReference() +
                File.separator +
                inspection.getType() +
                "_" +
                DateUtils.toDailyFolderName(inspection.getInspectionDate()) +
                File.separator +
                area.getName();
    }
    @Override
    public void onChecklistCommentSelected(ChecklistItem item) {
        // Set before the dialog is built, because showSelectedDetailDialog reads the field rather
        // than taking the item as a parameter.
        selectedItem = item;
        showSelectedDetailDialog();
    }

    @Override
    public void onChecklistItemFocused(ChecklistItem item, int itemPosition) {
        // itemPosition is the adapter index supplied by the caller; the custom layout manager
        // performs the smooth scroll.
        recyclerView.smoothScrollToPosition(itemPosition);
    }

    @Override
    public void onChecklistItemLongPressed(ChecklistItem item) {
        selectedItem = item;
        LogUtils.LOGI(logTag, item.getSequenceNumber() + ":"+ item.getItem());
        showEditDialog();
    }

    @Override
    public void onChecklistItemUpdated(ChecklistItem item) {
        LogUtils.LOGI(logTag, "Updating checklist item: " + item.getItem());
        // Stamps the update time and writes straight to the data source. Unlike saveItem, it
        // neither calls open() nor refreshes the adapter row.
        item.setUpdatedOn();
        checklistDataSource.updateChecklistItem(item);
    }

    @Override
    public void onChecklistRecommendationSelected(View view, ChecklistItem item) {
        selectedItem = item;
        // The popup is anchored to the view that was tapped.
        showRecommendationMenu(view, item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_items);
        // Both data sources are created once here; each later use calls open() on them first.
        checklistDataSource = new ChecklistDataSource(this);
        imageDataSource = new ImageDataSource(this);

        // Both extras must be present, because area.getName() is called right after and would
        // throw on a null area.
        area = getIntent().getParcelableExtra("Area");
        inspection = getIntent().getParcelableExtra("Inspection");

        setDefaultHomeAsUpEnabled();
        setToolbarTitle(area.getName());
        setupRecyclerView();
        // This starts the first load. When onResume runs next with the list still empty, the
        // loadTask guard keeps a second task from starting.
        loadChecklistItems();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.checklist_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so a cancelled task never touches the destroyed activity.
        if (deleteTask != null) {
            deleteTask.cancel(false);
            deleteTask = null;
        }

        if(addTask != null) {
            addTask.cancel(false);
            addTask = null;
        }

        if(loadTask != null) {
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button. Both handled cases still fall
            // through to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.add_checklist_item:
                showAddItemDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPhotoProcessCompleted(String photoPath) {
        LogUtils.LOGI(logTag, "Received Image: " + photoPath);
        // Without a selected item the photo has nothing to attach to, so it is not stored and the
        // user is asked to retry.
        if(selectedItem != null) {
            LogUtils.LOGI(logTag, "Selected Checklist Item: " + selectedItem.getItem());
            // Builds a space-separated, case-preserving name, unlike buildPhotoName; for example
            // area "Kitchen" with a null item name gives "Kitchen item".
            String photoName = area.getName()  + " " +  (selectedItem.getItem() != null? selectedItem.getItem() : "item");
            Image image = new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), selectedItem.getAreaUUID(), selectedItem.getItemUUID(), photoName, photoPath);
            // In order: the image row is inserted, the image is added to the item's in-memory
            // photo list, the adapter row is redrawn, and any open image viewer is refreshed so
            // the new photo shows.
            saveImage(image);
            selectedItem.getPhotos().add(image);
            checklistAdapter.updateItemWithPhoto(selectedItem, image);
            if(getSupportFragmentManager().findFragmentByTag("image_dialog") != null) {
                LogUtils.LOGI(logTag, "Found image fragment");
                ((ImageViewDialog)getSupportFragmentManager().findFragmentByTag("image_dialog")).updateAdapter();
            }
        } else {
            Toast.makeText(this, "Unable to save image. Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Restoring the item lets a camera result that arrives after recreation still find its
        // target.
        selectedItem = savedInstanceState.getParcelable("ChecklistItem");
        if(checklistAdapter != null) {
            // The defaults are -1 and "COLLAPSED" when nothing was saved. The restore is skipped
            // if the adapter has not been created.
            checklistAdapter.setExpandedPosition(savedInstanceState.getInt("SelectedItem", -1), savedInstanceState.getString("SelectedItemState", "COLLAPSED"));
            // Rebinds every row so the restored expanded state is drawn.
            checklistAdapter.notifyDataSetChanged();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Reloads whenever the list or the adapter is empty, so an area with no items queries
        // again on every resume. The adapter is non-null here because onCreate built it.
        if(checklistItems.size() == 0 || checklistAdapter.getItemCount() == 0) {
            loadChecklistItems();
        }
        super.onResume();
    }

    @Override
    public void onSave(ChecklistItem item) {
        // Called by ChecklistDetailDialog with the edited item. It becomes the selection and is
        // persisted through saveItem.
        selectedItem = item;
        saveItem(selectedItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // May store null when nothing is selected. The expanded state is stored by enum name so
        // onRestoreInstanceState can pass it back as a string.
        outState.putParcelable("ChecklistItem", selectedItem);
        if(checklistAdapter != null) {
            outState.putInt("SelectedItem", checklistAdapter.getExpandedPosition());
            outState.putString("SelectedItemState", checklistAdapter.getExpandedItemState().name());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void takePhoto(ChecklistItem item) {
        // The item is remembered so onPhotoProcessCompleted can attach the result. For area
        // "Kitchen" and item "Sink" the name passed on is "kitchen-sink".
        selectedItem = item;
        String photoName = buildPhotoName(item);
        launchPhotoIntent(photoName);
    }

    @Override
    public void viewPhoto(final ChecklistItem item, Image selectPhoto) {
        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup keeps repeated taps from stacking viewers. executePendingTransactions
        // makes the new fragment findable by tag at once, which onPhotoProcessCompleted depends
        // on.
        if(fm.findFragmentByTag("image_dialog") == null) {
            LogUtils.LOGI(logTag, "Did not find image view");
            // The cast requires getPhotos to return an ArrayList at runtime.
            ImageViewDialog imageViewDialog = ImageViewDialog.newInstance(selectPhoto, (ArrayList<Image>)item.getPhotos(), inspection.getPropertyReference());
            imageViewDialog.setImageViewCallback(new ImageViewDialog.ImageViewCallback() {
                @Override
                public void onRemoveImage(Image image, int position) {
                    // The image leaves the in-memory list and the adapter row before its database
                    // row is deleted.
                    item.getPhotos().remove(image);
                    checklistAdapter.updateItem(item);
                    deleteImage(image);
                }
            });
            imageViewDialog.show(fm, "image_dialog");
            fm.executePendingTransactions();
        }
    }

    private void deleteImage(Image image) {
        // open() is called before each data-source operation.
        imageDataSource.open();
        imageDataSource.deleteChecklistImage(image);
    }

    private void showProgress() {
        // Only acts on a dialog that is showing. It hides the input and both buttons, shows the
        // spinner and makes the dialog non-cancelable, so the user cannot send a second add while
        // one is running.
        if(addItemDialog != null && addItemDialog.isShowing()) {
            addItemDialog.findViewById(R.id.checklist_item_name_input_layout).setVisibility(View.GONE);
            addItemDialog.findViewById(R.id.progressbar_container).setVisibility(View.VISIBLE);
            addItemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            addItemDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            addItemDialog.setCancelable(false);
        }
    }

    /**
     * Loads the area's items off the UI thread through the shared loadItems, then hands the list
     * to the base onPostExecute.
     */
    private static class LoadChecklistItemsTask extends  BaseChecklistTask<Void> {

        LoadChecklistItemsTask(ChecklistActivity activity) {
            super(activity);
        }

        @Override
        protected List<ChecklistItem> doInBackground(Void... items) {
            return loadItems();
        }

        @Override
        protected void onPostExecute(List<ChecklistItem> items) {
            ChecklistActivity activity = activityRef.get();
            // When the activity is gone or finishing, nothing is published and the field is left
            // as it is.
            if(activity == null || activity.isFinishing()) return;
            // Clearing the guard first lets later resumes reload.
            activity.loadTask = null;
            super.onPostExecute(items);
        }
    }
    /**
     * Deletes one item off the UI thread and, if that succeeds, queues the background sync and
     * confirms with a snackbar.
     */
    private static class DeleteChecklistItemTask extends  AsyncTask<ChecklistItem, Void, ChecklistItem> {
        WeakReference<ChecklistActivity> activityRef;

        DeleteChecklistItemTask(ChecklistActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected ChecklistItem doInBackground(ChecklistItem... items) {
            ChecklistActivity activity = activityRef.get();
            // A collected activity or an empty argument list returns null. onPostExecute then
            // skips the sync and only clears deleteTask.
            if(activity == null) return null;
            if (items.length <= 0) return null;
            ChecklistItem item = items[0];
            LogUtils.LOGI(logTag, "Deleting " + item.getItem());
            // The deletion time is set on the item before it is handed to the data source.
            item.setDeletedOn(System.currentTimeMillis());
            // Uses a fresh data source tied to the activity instead of the activity's own
            // instance.
            ChecklistDataSource checklistDataSource = new ChecklistDataSource(activity);
            checklistDataSource.open();
            checklistDataSource.deleteChecklistItem(item);
            return item;
        }

        @Override
        protected void onPostExecute(ChecklistItem item) {
            ChecklistActivity activity = activityRef.get();
            if(activity == null) return;
            if(item != null) {
                // The worker receives only the item's UUID, under the key "ChecklistItem".
                Data input = new Data.Builder()
                        .putString("ChecklistItem", item.getItemUUID())
                        .build();
                // WorkManager holds the request until an unmetered network is available.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ChecklistItemDeletedWorker.class)
                        .setInputData(input)
                        .setConstraints(constraints)
                        .addTag("item-delete-sync")
                        .build();
                WorkManager workManager = WorkManager.getInstance();
                workManager.enqueue(workRequest);

                // The snackbar is anchored to the list view.
                Snackbar.make(activity.recyclerView, item.getItem() + " deleted!", Snackbar.LENGTH_SHORT)
                        .show();
            }
            // Clearing the guard allows the next delete to start.
            activity.deleteTask = null;
        }
    }

    private  void showDeleteConfirmation() {
        // The positive button reads selectedItem when it is tapped, not when the dialog is built.
        new AlertDialog.Builder(this)
                .setTitle(String.format(getString(R.string.dialog_delete_checklist_item), selectedItem.getItem()))
                .setMessage("Are you sure you want to delete the " + selectedItem.getItem() + " item and all its photos? This cannot be undone.")
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(getString(R.string.dialog_action_delete_checklist_item), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue with delete
                        deleteChecklistItem(selectedItem);
                    }
                })
                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(getString(R.string.dialog_action_cancel), null)
                .show();
    }

    /**
     * Inserts the new item and renumbers the loaded items around its sequence number. It then
     * reloads the list, so the result holds the stored order including the new item.
     */
    private static class AddChecklistItemTask extends BaseChecklistTask<ChecklistItem> {

        AddChecklistItemTask(ChecklistActivity activity) {
            super(activity);
        }

        @Override
        protected List<ChecklistItem> doInBackground(ChecklistItem... items) {
            ChecklistActivity activity = activityRef.get();
            // The early returns hand null to onPostExecute instead of a list.
            if(activity == null || activity.isFinishing()) return null;
            if (items.length <= 0) return null;
            ChecklistItem item = items[0];
            ChecklistDataSource checklistDataSource = new ChecklistDataSource(activity);
            checklistDataSource.open();
            // Renumbering only touches activity.checklistItems, which was loaded before the insert
            // and so does not contain the new item.
            checklistDataSource.addChecklistItem(item);

            // Renumber items whose sequence is out of order or at/after the new item's position
            for(int i = 0; i < activity.checklistItems.size(); i++) {
                ChecklistItem currItem = activity.checklistItems.get(i);
                // Example: with a new item at 3, items at indexes 0–2 holding 0–2 keep their
                // numbers. Any item whose number is below its index is rewritten to its index, and
                // every later item to its index plus one (4, 5, ...), below the new item.
                if(currItem.getSequenceNumber() >= i && currItem.getSequenceNumber() < item.getSequenceNumber()) {
                    continue;
                }

                int oldSequenceNumber = currItem.getSequenceNumber();
                // For example, with the new item at 3 and loaded numbers [0, 1, 2, 3, 4], indexes
                // 0 to 2 are skipped, the item at index 3 becomes 4 and the one at index 4 becomes
                // 5.
                currItem.setSequenceNumber(i < item.getSequenceNumber() ? i : i + 1);
                LogUtils.LOGI(logTag, oldSequenceNumber + ":"+ currItem.getSequenceNumber() + ":" + currItem.getItem());
                // open() is called again before each sequence update, matching the open-before-use
                // pattern used elsewhere.
                checklistDataSource.open();
                checklistDataSource.updateItemSequence(currItem.getItemUUID(), currItem.getSequenceNumber());

            }
            // Reads the list back so the new item and the rewritten numbers come from the data
            // source.
            return loadItems();
        }

        @Override
        protected void onPostExecute(List<ChecklistItem> checklistItems) {
            ChecklistActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing()) return;
            activity.addTask = null;
            // The add dialog was made non-cancelable by showProgress, so it is dismissed here once
            // the insert completes.
            if(activity.addItemDialog != null) {
                activity.addItemDialog.dismiss();
            }
            super.onPostExecute(checklistItems);
        }
    }


    private void showEditDialog() {
        // Renames selectedItem or leads to its deletion. The name field is capped at 30 characters
        // here, against 50 in the add dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_checklist_item, null);
        final AutoCompleteTextView checklistItemName = dialogView.findViewById(R.id.checklist_item_name_edit_text);
        checklistItemName.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(30)});
        String[] items = getResources().getStringArray(R.array.defect_items_array);

        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line, items);
        checklistItemName.setAdapter(adapter);

        builder.setTitle(getString(R.string.dialog_title_edit_checklist_item))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_action_save), null)
                .setNegativeButton(getString(R.string.dialog_cancel_add_checklist_item), null)
                .setNeutralButton(getString(R.string.dialog_action_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDeleteConfirmation();
                    }
                });
        // Pre-fills the field with the current name.
        checklistItemName.setText(selectedItem.getItem());

        final AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = checklistItemName.getText().toString();
                if (text.isEmpty()) {
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setError(getString(R.string.message_error_item_empty));
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setErrorEnabled(true);
                    return;
                }
                // A name that differs only in case, such as "sink" to "Sink", skips the duplicate
                // check, which would otherwise match the item itself.
                if (!text.equalsIgnoreCase(selectedItem.getItem()) ) {
                    if(itemNameExists(text)) {
                        ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setError(getString(R.string.message_error_item_exists));
                        ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setErrorEnabled(true);
                        return;
                    }
                }
                HideKeyboard.hideSoftKeyboard(ChecklistActivity.this);

                // Renames the item in place and then persists and redraws it.
                selectedItem.setItem(text);
                saveItem(selectedItem);
                dialog.dismiss();
            }
        });

    }

    private void showSelectedDetailDialog() {
        // Opens the comments view for selectedItem. commitAllowingStateLoss lets the transaction
        // go through even after state is saved, but then the dialog is not restored on recreation.
        ChecklistDetailDialog checklistDetailDialog = ChecklistDetailDialog.newInstance(selectedItem, ChecklistDetailDialog.TYPE_COMMENTS);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(checklistDetailDialog, "dialog");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showAddItemDialog() {
        // Keeps the dialog in addItemDialog and does not dismiss it on a valid add;
        // AddChecklistItemTask dismisses it when the insert ends.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_checklist_item, null);
        final AutoCompleteTextView checklistItemName = dialogView.findViewById(R.id.checklist_item_name_edit_text);
        checklistItemName.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(50)});
        String[] items = getResources().getStringArray(R.array.defect_items_array);

        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line, items);
        checklistItemName.setAdapter(adapter);

        builder.setTitle(getString(R.string.dialog_title_new_checklist_item))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_add_checklist_item), null)
                .setNegativeButton(getString(R.string.dialog_cancel_add_checklist_item), null);

       addItemDialog = builder.show();

       addItemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = checklistItemName.getText().toString();
                if (text.isEmpty()) {
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setError(getString(R.string.message_error_item_empty));
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setErrorEnabled(true);
                    return;
                }
                // The duplicate check is case-insensitive against the currently loaded list only.
                if (itemNameExists(text)) {
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setError(getString(R.string.message_error_item_exists));
                    ((TextInputLayout) dialogView.findViewById(R.id.checklist_item_name_input_layout)).setErrorEnabled(true);
                    return;
                }
                HideKeyboard.hideSoftKeyboard(ChecklistActivity.this);
                addNewItem(text);
            }
        });

    }

    private void setupRecyclerView() {
        // The adapter starts on the still-empty list, and every completed load replaces it with
        // setChecklistItems.
        recyclerView = findViewById(R.id.checklist_items_recyclerview);

        checklistAdapter = new ChecklistAdapter(this, checklistItems);
        checklistAdapter.setChecklistItemCallback(this);
        recyclerView.setAdapter(checklistAdapter);
        layoutManager = new LinearLayoutManagerWithSmoothScroller(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        // The empty view is used while the list has no rows; its text and image are set in the
        // base task's onPostExecute.
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
    }

    private void loadChecklistItems() {
        // A load already running makes this a no-op. The loading state set here is cleared in the
        // base task's onPostExecute.
        if(loadTask == null) {
            LogUtils.LOGI(logTag, "Initializing data");
            recyclerView.setLoading(true);
            loadTask = new LoadChecklistItemsTask(this);
            loadTask.execute();
        }
    }
    private void saveItem(ChecklistItem item) {
        // Stamps the update time, opens and writes the item, then redraws its row.
        item.setUpdatedOn();
        checklistDataSource.open();
        checklistDataSource.updateChecklistItem(item);
        checklistAdapter.updateItem(item);
    }

    private boolean itemNameExists(String name) {
        // The scan is linear and case-insensitive. An item with a null name never matches, because
        // equalsIgnoreCase(null) returns false.
        for (ChecklistItem item : checklistItems) {
            if (name.equalsIgnoreCase(item.getItem())) {
                return true;
            }
        }

        return false;
    }

    private void addNewItem(String text) {
        // The new item goes just below the first fully visible row. For example, if row 4 is fully
        // visible at the top the item gets sequence 5. If no row is fully visible the layout
        // manager returns -1 and the item gets 0.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        ChecklistItem item = new ChecklistItem(area.getInspectionUUID(), area.getUuid(), text, firstItem + 1);
        // The progress state is shown before the task starts, so the dialog cannot be submitted
        // twice.
        showProgress();

        addTask = new AddChecklistItemTask(this);
        addTask.execute(item);
    }
    private void deleteChecklistItem(ChecklistItem selectedItem) {
        // The row leaves the adapter at once, before the database delete runs. While another
        // delete is running the request is dropped and the row stays.
        if(deleteTask == null) {
            checklistAdapter.removeChecklistItem(selectedItem);
            deleteTask = new DeleteChecklistItemTask(this);
            deleteTask.execute(selectedItem);
        }
    }
    private void showItemDetailDialog(ChecklistItem checklistItem) {
        // Opens the recommendation view; unlike the comments dialog, it goes through show(), which
        // commits normally.
        ChecklistDetailDialog checklistDetailDialog = ChecklistDetailDialog.newInstance(checklistItem, ChecklistDetailDialog.TYPE_RECOMMENDATION);
        checklistDetailDialog.show(getSupportFragmentManager(), "dialog");
    }

    private String buildPhotoName(ChecklistItem item) {
        // Lower-cases "<area>-<item>" and uses "item" when the name is null; for example "Living
        // Room" with "Door" gives "living room-door".
        return (area.getName()  + "-" +  (item.getItem() != null? item.getItem() : "item")).toLowerCase();
    }

    private void showRecommendationMenu(View view, final ChecklistItem item) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.checklist_item_recommendation_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Any menu entry except rec_other stores its title as the recommendation and saves
                // the item. rec_other opens the recommendation dialog instead.
                if(menuItem.getItemId() != R.id.rec_other){
                    item.setRecommendation(menuItem.getTitle().toString());
                    saveItem(item);
                } else {
                   showItemDetailDialog(item);
                }
                return true;
            }
        });
        popup.show();
    }

    private void saveImage(Image image) {
        // Opens the image data source and inserts the image row.
        imageDataSource.open();
        imageDataSource.insertImage(image);
    }

    /**
     * Base task whose parameter type T varies while the result is always an item list. loadItems
     * runs on the background thread, and onPostExecute publishes the list to the activity.
     */
    private static abstract class BaseChecklistTask<T> extends  AsyncTask<T, Void,  List<ChecklistItem>> {
        WeakReference<ChecklistActivity> activityRef;

        BaseChecklistTask(ChecklistActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected List<ChecklistItem> loadItems() {
            ChecklistActivity activity = activityRef.get();
            // Returns null when the activity has been collected or is finishing, so nothing is
            // queried for a screen that is going away.
            if(activity == null || activity.isFinishing()) return null;
            activity.checklistDataSource.open();
            // Queries through the activity's own data source for the current area's UUID.
            return activity.checklistDataSource.getChecklistItems(activity.area.getUuid(), true);
        }

        @Override
        protected void onPostExecute( List<ChecklistItem> items) {
            ChecklistActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing()) return;
            // Turns off the loading state, then replaces both the activity's list and the
            // adapter's data with the result.
            activity.recyclerView.setLoading(false);
            activity.checklistItems = items;
            activity.checklistAdapter.setChecklistItems(activity.checklistItems);
            // The empty-state title, message and image are set only when the result has no items.
            if(items.size() == 0 ) {
                activity.recyclerView.setEmptyTitle("No Checklist Items");
                activity.recyclerView.setEmptyMessage("Your items to check for this area will be shown here!");
                activity.recyclerView.setEmptyImage(activity, R.drawable.empty_checklist);
            }
        }
    }

}
