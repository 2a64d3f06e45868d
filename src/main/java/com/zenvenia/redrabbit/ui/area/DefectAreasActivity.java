/*
 * Lists the defect areas stored for the inspection's property, loaded through DefectDataSource.
 * The same list instance is shared with AreaListAdapter, so the adapter's edits are what saveArea
 * later checks for duplicate names. Add, rename and delete all go through one dialog. Each choice
 * writes to the database first and then updates the adapter, so the rows reflect what was stored.
 */
package com.zenvenia.redrabbit.ui.area;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.AreaListAdapter;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.custom.StateRecyclerView;
import com.zenvenia.redrabbit.ui.defect.DefectListActivity;

import java.util.List;

/**
 * The defect areas (locations) of the inspection's property. A tap opens the defect list; an area
 * can be added, renamed, and deleted while it holds no defects.
 */
public class DefectAreasActivity extends BaseActivity implements AreaListAdapter.AreaItemListener {

    private Inspection inspection;
    private DefectDataSource defectDataSource;
    private List<Area> areas;
    private AreaListAdapter areaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_list);
        // The starting intent must carry the inspection under "InspectionBundle"; without it the
        // next lines throw.
        inspection = getIntent().getParcelableExtra("InspectionBundle");
        setDefaultHomeAsUpEnabled();
        setToolbarTitle(inspection.getPropertyReference());

        defectDataSource = new DefectDataSource(this);
        defectDataSource.open();
        // This same list is handed to the adapter, so both work on one collection.
        areas = defectDataSource.findAllLocations(inspection.getPropertyUUID());

        StateRecyclerView recyclerView = findViewById(R.id.area_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        areaAdapter = new AreaListAdapter(this, areas);
        areaAdapter.setAreaItemListener(this);
        // The empty view is shown in place of the list while there are no areas.
        recyclerView.setEmptyView(findViewById(R.id.empty_areas_layout));
        recyclerView.setAdapter(areaAdapter);
        // Passing null makes the dialog create a new area.
        findViewById(R.id.fab_add_area).setOnClickListener(v -> showAreaDialog(null));
    }

    @Override
    public void onAreaSelected(Area area) {
        Intent intent = new Intent(this, DefectListActivity.class);
        // Only the inspection is passed on; the chosen area is not added to the intent.
        intent.putExtra("InspectionBundle", inspection);
        startActivity(intent);
    }

    @Override
    public void onAreaLongClick(Area area) {
        showAreaDialog(area);
    }

    /** Adds an area (null) or renames or deletes the given one. */
    private void showAreaDialog(final Area area) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_inspection_area, null);
        final AutoCompleteTextView nameEdit = dialogView.findViewById(R.id.area_name_edit_text);
        // Config.filter drops symbols first, then LengthFilter caps the name at 30 characters.
        nameEdit.setFilters(new InputFilter[]{Config.filter, new InputFilter.LengthFilter(30)});
        // Typing offers names from the defect_locations_array resource, but any other name is
        // allowed.
        nameEdit.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                getResources().getStringArray(R.array.defect_locations_array)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(area == null ? getString(R.string.dialog_title_new_area) : "Edit Area")
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_action_save, (dialog, which) -> saveArea(area, nameEdit.getText().toString().trim()))
                .setNegativeButton(R.string.dialog_action_cancel, null);
        if (area != null) {
            nameEdit.setText(area.getName());
            // Only an existing area gets a Delete button.
            builder.setNeutralButton(R.string.dialog_action_delete, (dialog, which) -> deleteArea(area));
        }
        builder.show();
    }

    private void saveArea(Area area, String name) {
        // A name of only spaces is empty after trimming, so it is rejected too.
        if (name.isEmpty()) {
            showMessage(getString(R.string.message_error_area_name_empty));
            return;
        }
        // Names are compared without regard to case. The area being renamed is skipped, so
        // renaming "Kitchen" to "kitchen" works. Adding "kitchen" while "Kitchen" exists is
        // rejected.
        for (Area other : areas) {
            if (other != area && other.getName().equalsIgnoreCase(name)) {
                showMessage(getString(R.string.message_error_area_exists));
                return;
            }
        }
        defectDataSource.open();
        if (area == null) {
            // A new area is stored as a defect row that holds the area name for the property.
            defectDataSource.create(Defect.createDefectForAreaContainer(inspection.getPropertyUUID(),
                    inspection.getInspectionUUID(), name));
            // The new Area has no UUID, so it cannot match an existing row and is appended at the
            // end.
            areaAdapter.insertOrUpdateArea(new Area(name, inspection.getPropertyUUID()));
        } else {
            // The rows are found by the old name, so this must run before setName replaces it.
            defectDataSource.updateArea(area.getName(), name, inspection.getPropertyUUID());
            area.setName(name);
            // The same instance is passed back, so its row is replaced by identity.
            areaAdapter.insertOrUpdateArea(area);
        }
    }

    private void deleteArea(Area area) {
        defectDataSource.open();
        // An area that still holds defects is kept and a message is shown instead.
        if (defectDataSource.checkIfAreaHasDefects(area)) {
            showMessage(getString(R.string.message_error_area_has_defects));
            return;
        }
        defectDataSource.removeArea(area);
        // The database row is removed first, then the row in the shared list.
        areaAdapter.removeArea(area);
    }

    private void showMessage(String message) {
        // Anchored to the layout's coordinator_layout view.
        Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_LONG).show();
    }
}
