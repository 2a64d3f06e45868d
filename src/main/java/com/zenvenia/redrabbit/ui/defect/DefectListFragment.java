package com.zenvenia.redrabbit.ui.defect;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.DefectsAdapter;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DefectListFragment hosts an expandable list view with nested list items.  Each group header is
 * the location where the defect was found. The nested list items are the defects found at
 * that location for a particular inspection.
 */
public class DefectListFragment extends Fragment implements DefectsAdapter.DefectAdapterCallback, View.OnClickListener {

    private static final String logTag = LogUtils.makeLogTag("DefectList");

    private Inspection inspection;
    private DefectListCallback callback;
    private ExpandableListView listView;
    private DefectsAdapter adapter;
    private List<String> locations;
    private Defect defect;
    private DefectDataSource defectDataSource;
    private CoordinatorLayout coordinatorLayout;
    private View emptyAllView;
    private View emptyNewView;
    private View emptyOldView;

    /**
     * The host activity must implement this interface; onAttach casts it.
     */
    public interface DefectListCallback {
        void createNewDefect();
        void createNewDefectFromLocation(String location);
        void onDefectDeleted(Defect defect);
        void onDefectSelected(Defect defect);
    }

    /**
     * Used when user selects to change the filter
     */
    private void saveFilterAndRefresh(String newFilterValue){

        PrefUtils.setDefectListFilterState(getActivity(), newFilterValue);
        updateEmptyView();

    }
    /**
     * Update the visible empty list layout depending on the current filter_state
     */
    private void updateEmptyView(){

        // The filter is read from preferences, so this must run after a new value has been saved.
        String currentFilterValue = getFilterState();

        // All three views are hidden first so that at most one is visible. A value other than ALL,
        // NEW or OLD leaves all three hidden and keeps the list's previous empty view.
        emptyAllView.setVisibility(View.GONE);
        emptyNewView.setVisibility(View.GONE);
        emptyOldView.setVisibility(View.GONE);

        if(currentFilterValue.equalsIgnoreCase("ALL")){

            emptyAllView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyAllView);

        }else if(currentFilterValue.equalsIgnoreCase("NEW")){

            emptyNewView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyNewView);

        }else if(currentFilterValue.equalsIgnoreCase("OLD")){

            emptyOldView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyOldView);
        }
    }

    public static DefectListFragment newInstance(Inspection inspection, Defect defect) {
        Bundle args = new Bundle();
        args.putParcelable("InspectionBundle", inspection);
        args.putParcelable("DefectBundle", defect);

        DefectListFragment fragment = new DefectListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adapter requests a new defect at the given location
     * @param location The location of the new defect
     */
    @Override
    public void addDefectFromLocation(String location) {
        callback.createNewDefectFromLocation(location);
    }

    public CoordinatorLayout getCoordinatorLayout()
    {
        return coordinatorLayout;
    }
    /**
     * Called before onCreate, used to verify that the listener
     * is attached
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context skips the cast and leaves callback null.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                callback = (DefectListCallback) a;
            } catch (ClassCastException e) {
                // Rethrown with a message naming the host that lacks the interface.
                throw new ClassCastException(a.toString() + " must implement DefectListCallback");
            }
        }
    }

    /**
     * Callback for FAB, call createNewDefect in the hosting activity
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_create_defect) {
            callback.createNewDefect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        defectDataSource = new DefectDataSource(getActivity());
        // The defect may be null. When it is set, refreshAdapter expands its location group.
        inspection = getArguments().getParcelable("InspectionBundle");
        defect = getArguments().getParcelable("DefectBundle");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // clear existing menu items
        menu.clear();
        inflater.inflate(R.menu.defect_list_menu, menu);

        MenuItem expandCollapseToggle = menu.findItem(R.id.toggle_expand);
        MenuItem addDefectItem = menu.findItem(R.id.add_defect_menu_item);
        // The add item is always hidden; the floating action button triggers createNewDefect
        // instead.
        addDefectItem.setVisible(false);

        // Applies the saved expand state. This needs locations, which refreshAdapter loads in
        // onCreateView. expandAll and collapseAll write the same state back.
        if(isExpanded()){
            expandCollapseToggle.setTitle("Collapse");
            expandCollapseToggle.setIcon(R.drawable.ic_collapse);
            expandAll();
        }else{
            expandCollapseToggle.setTitle("Expand");
            expandCollapseToggle.setIcon(R.drawable.ic_expand);
            collapseAll();
        }

        MenuItem toggleDefects = menu.findItem(R.id.toggle_defects);
        // The toggle's title holds the current filter; onOptionsItemSelected reads it back to
        // choose the next one.
        toggleDefects.setTitle(getFilterState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_defects_list, container, false);
        coordinatorLayout = rootView.findViewById(R.id.defect_list_coordinator_layout);

        emptyAllView = rootView.findViewById(R.id.empty_all_defects_layout);
        emptyNewView = rootView.findViewById(R.id.empty_new_defects_layout);
        emptyOldView = rootView.findViewById(R.id.empty_old_defects_layout);

        listView = rootView.findViewById(R.id.defects_list);

        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        listView.setDividerHeight(0);

        refreshAdapter(getFilterState());

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                LogUtils.LOGI(logTag, "Received defect click");
                // The child position indexes into the defect list of that location group.
                Defect selectedDefect = (Defect) adapter.getChild(groupPosition, childPosition);
                callback.onDefectSelected(selectedDefect);

                return true;
            }
        });

        /**
         * Handle long click on child items (defects) of the list
         */
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked and held.
             *
             * @param parent The AbsListView where the click happened
             * @param view The view within the AbsListView that was clicked
             * @param position The position of the view in the list
             * @param id The row id of the item that was clicked and held
             * @return true if the callback consumed the long click, false
             * otherwise
             */
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-click position is a flat list index, so it is unpacked into group and
                // child. Group headers return false, so their default handling still runs.
                final long packedPosition = listView.getExpandableListPosition(position);
                final int type = ExpandableListView.getPackedPositionType(packedPosition);
                final int group = ExpandableListView.getPackedPositionGroup(packedPosition);
                final int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    onLongClick((Defect) adapter.getChild(group, childPosition));
                    return true;
                }
                return false;
            }
        });

        FloatingActionButton fab = rootView.findViewById(R.id.fab_create_defect);
        fab.setOnClickListener(this);

        updateEmptyView();
        registerForContextMenu(listView);
        return rootView;
    }

    /**
     * Pop up an alert dialog showing the defect details that allows the user to close it or
     * delete the selected defect
     *
     * @param selectedDefect The defect that was long clicked
     */
    public void onLongClick(final Defect selectedDefect) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(selectedDefect.getItem() + " (" + selectedDefect.getLocation() + ")");

        // Delete opens a second confirmation dialog rather than deleting at once.
        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDeleteDefect(selectedDefect);
            }
        }).setPositiveButton("Done", null);

        String message = selectedDefect.getDescription() + "\n" + selectedDefect.getComments();
        builder.setMessage(message);
        builder.show();
    }

    /**
     * When user chooses a menu item it can navigate back, create a defect,
     * change the filter or expand/collapse the list
     *
     * @param item MenuItem selected
     * @return true if menu choice was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.add_defect_menu_item:
                callback.createNewDefect();
                return true;

            case R.id.toggle_defects:

                // Cycles ALL → NEW → OLD → ALL, using the title as the state. Any other title
                // changes nothing.
                String currentFilterValue = item.getTitle().toString();

                if (currentFilterValue.equalsIgnoreCase("ALL")){

                    item.setTitle("NEW");
                    changeFilter("NEW");

                }else if(currentFilterValue.equalsIgnoreCase("NEW")){

                    item.setTitle("OLD");
                    changeFilter("OLD");

                }else if(currentFilterValue.equalsIgnoreCase("OLD")){

                    item.setTitle("ALL");
                    changeFilter("ALL");
                }

                // A new adapter starts with every group collapsed, so a saved expanded state is
                // applied again.
                if(isExpanded()){
                    expandAll();
                }

                return true;

            case R.id.toggle_expand:

                String currentExpandState = item.getTitle().toString();

                if(currentExpandState.equalsIgnoreCase("Expand")){
                    item.setTitle("Collapse");
                    item.setIcon(R.drawable.ic_collapse);
                    // Clearing the remembered defect stops later refreshes from reopening only its
                    // group.
                    defect = null;
                    expandAll();
                }else if(currentExpandState.equalsIgnoreCase("Collapse")){
                    item.setTitle("Expand");
                    item.setIcon(R.drawable.ic_expand);
                    defect = null;
                    collapseAll();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void setDefectActionFlag(Defect defect){

        // Flag changes are written to the database at once, outside any save flow.
        defectDataSource.open();
        defectDataSource.update(defect);
    }

    /**
     * Sets the currently selected inspection that is used for the
     * query to retrieve related defects
     *
     * @param inspection The inspection object to be used in the database query
     */
    public void setInspection(Inspection inspection) {
        this.inspection = inspection;
        // The adapter exists only after onCreateView, so this must not be called earlier.
        adapter.updateInspection(inspection);
    }

    /**
     * Builds a LinkedHashMap of defects grouped by location for the current inspected property.
     *
     * @param filterState Filter passed to the defect query: {ALL, NEW, OLD}
     * @return LinkedHashMap used by the adapter to create map
     */
    private Map<String, List<Defect>> groupDefectsByLocation(String filterState) {

        defectDataSource.open();
        List<Defect> allDefectsList = defectDataSource.findAll(inspection, filterState);
        // LinkedHashMap keeps the order of locations, so a group's index matches its index in
        // locations, which expandGroup and expandAll rely on. Every location gets a list, even an
        // empty one. A null result from findAll gives an empty list for every location.
        Map<String, List<Defect>> groupedMap = new LinkedHashMap<String, List<Defect>>();

        for (String locValue : locations) {

            List<Defect> newDefectList = new ArrayList<Defect>();

            if (allDefectsList != null) {

                for (Defect def : allDefectsList) {
                    // Matching ignores case. A defect whose location is null or not in locations
                    // appears in no group.
                    if (locValue.equalsIgnoreCase(def.getLocation())) {
                        newDefectList.add(def);
                    }
                }
            }
            groupedMap.put(locValue, newDefectList);
        }

        return groupedMap;
    }

    /**
     * Retrieves a list of locations that match passed String filter_state query
     *
     * @param filterState Filter passed to the location query: {ALL, NEW, OLD}
     * @return List of locations with respect to filter_state
     */
    private List<String> loadLocations(String filterState) {
        defectDataSource.open();
        // Also stores the result in the locations field, which groupDefectsByLocation and the
        // expand methods read.
        locations = defectDataSource.findAllLocations(inspection, filterState);
        return locations;
    }

    /**
     * Refresh the defect list view using updated dataset with respect to filter.
     * Expand the last selected defect's parent if not null.
     *
     * @param filterState Filter passed to the defect queries: {ALL, NEW, OLD}
     */
    private void refreshAdapter(String filterState) {

        // Java evaluates arguments left to right, so loadLocations fills locations before
        // groupDefectsByLocation iterates it. Swapping the two would group against the previous
        // list.
        adapter = new DefectsAdapter(getActivity(), loadLocations(filterState), groupDefectsByLocation(filterState), inspection);
        listView.setAdapter(adapter);

        // This lookup is case-sensitive, unlike the grouping match, and it expands only the one
        // group.
        if (defect != null && locations.contains(defect.getLocation())) {
            listView.expandGroup(locations.indexOf(defect.getLocation()));
        }

        adapter.setCallback(this);

    }

    /**
     * Retrieve current defect filter_state from shared preferences
     *
     * @return defect filter_state value {ALL, NEW, OLD}
     */
    private String getFilterState(){
        return PrefUtils.getDefectListFilterState(getActivity());
    }

    /**
     * Used when user selects to change the filter
     *
     * @param newFilterValue Filter passed to the defect queries: {ALL, NEW, OLD}
     */
    private void changeFilter(String newFilterValue){
        // refreshAdapter takes the filter as an argument, so it may run before the preference is
        // saved. updateEmptyView, called from saveFilterAndRefresh, reads the preference and must
        // come after the save.
        refreshAdapter(newFilterValue);
        saveFilterAndRefresh(newFilterValue);
    }

    private void expandAll(){
        setExpandState(true);
        // The group count equals locations.size() because the adapter is built from that list.
        int count = locations.size();
        for(int i = 0; i < count; i++){
            listView.expandGroup(i);
        }
    }
    /**
     * Sync the current expand state with state preferences
     *
     * @param expandState true if list is to be expanded
     */
    private void setExpandState(boolean expandState){
        PrefUtils.setDefectListExpandState(getActivity(), expandState);
    }

    /**
     * Confirm-deletion alert dialog (cancel, or delete defect)
     *
     * @param defect The defect to be deleted
     */
    private void confirmDeleteDefect(final Defect defect) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Delete " + defect.getItem() + " in " + defect.getLocation());

        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The defect leaves the adapter first and then the defect table; the host then
                // removes its images.
                adapter.removeDefect(defect);
                defectDataSource.open();
                defectDataSource.delete(defect);

                callback.onDefectDeleted(defect);
            }
        }).setPositiveButton("Cancel", null);

        builder.setMessage("Are you sure you want to permanently remove the defect from your device?");
        builder.show();
    }

    /**
     * Read the stored expanded/collapsed preference of the list
     *
     * @return true if list expanded==true
     */
    private boolean isExpanded(){
        return PrefUtils.getDefectListExpandState(getActivity());
    }

    private void collapseAll(){
        setExpandState(false);
        int count = locations.size();
        for(int i = 0; i < count; i++){
            listView.collapseGroup(i);
        }
    }

}
