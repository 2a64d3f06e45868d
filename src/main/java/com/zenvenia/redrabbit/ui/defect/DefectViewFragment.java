/*
 * Shows a form for creating a new defect or editing an existing one, with suggestion lists for
 * item, location and description, spinners for cause and status, a comments box and a grid of
 * photos. newInstance stores the inspection, the optional defect and a starting location as
 * arguments. onCreate reads those arguments and restores the photo list and change flag from saved
 * state. onCreateView builds the widgets, fills them from the defect and loads its stored photos
 * when none were restored. The host activity must implement DefectViewCallback, which takes
 * photos, saves the defect with its photos, deletes photos and navigates up.
 */
package com.zenvenia.redrabbit.ui.defect;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ImagesAdapter;
import com.zenvenia.redrabbit.adapters.ImagesRecyclerAdapter;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.custom.ExpandableHeightGridView;
import com.zenvenia.redrabbit.ui.images.ImageViewDialog;
import com.zenvenia.redrabbit.utils.HideKeyboard;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.util.ArrayList;
import java.util.UUID;

/** This class displays information related to a Defect. */
public class DefectViewFragment extends Fragment implements ImagesRecyclerAdapter.ClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {


    /**
     * Implemented by the host activity and cast in onAttach. The fragment never saves or navigates
     * itself; every persistent action goes through these methods.
     */
    public interface DefectViewCallback{
        /**
         * Receives the base name from buildFileName, for example "Kitchen-Sink" for location
         * "Kitchen" and item "Sink".
         */
        void takePhoto(String file);
        void onUpPressed(Defect defect);
        /**
         * The images argument is the fragment's own live list, not a separate one.
         */
        void createDefect(Defect defect, ArrayList<Image> images);
        void updateDefect(Defect defect, ArrayList<Image> images);
        /**
         * Called by removeImage before the image is taken out of the local list.
         */
        void deleteImage(Image image);
    }

    private static final String logTag = LogUtils.makeLogTag("DefectViewFragment");
    /**
     * Shared by the grid adapter, the image dialog and the save callbacks. It is restored from
     * saved state or replaced by a database lookup before the adapter is built.
     */
    private ArrayList<Image> images;
    /**
     * Null while creating a new defect. createNewDefect assigns it, so any later save becomes an
     * update.
     */
    private Defect defect;
    private String initialLocation;
    private AutoCompleteTextView itemView, locationView, descriptionView;
    private Spinner causeSpinner, statusSpinner;
    private EditText commentsView;
    private ImageView descriptionImage;
    private DefectViewCallback callback;
    private ImagesAdapter imagesAdapter;
    private FloatingActionButton addImageButton;
    private ArrayAdapter<CharSequence> causeAdapter, statusAdapter;
    private ImageDataSource imageDataSource;
    private Inspection inspection;
    /**
     * Set when photos are added or removed, and kept across state saves. When true, hasChanges
     * reports a change without comparing any fields.
     */
    private boolean wasChanged = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, which is
     * why data is passed through arguments instead.
     */
    public DefectViewFragment(){}

    /**
     * The only shown way to supply the arguments that onCreate reads. defect may be null for a new
     * entry, and location may be null to leave the field blank.
     */
    public static DefectViewFragment newInstance(Inspection inspection, Defect defect, String location) {
        Bundle args = new Bundle();
        args.putParcelable("Inspection", inspection);
        args.putParcelable("Defect", defect);
        args.putString("Location", location);
        DefectViewFragment fragment = new DefectViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an image record tied to the current inspection and property, using the display name
     * from the current field text. It needs onCreateView to have run, because it uses
     * imagesAdapter.
     */
    public void addPhoto(String fileName){
        wasChanged = true;
        Image image = new Image(UUID.randomUUID().toString(), inspection.getInspectionUUID(), inspection.getPropertyUUID(), buildDisplayName(),
                            fileName, System.currentTimeMillis());
        LogUtils.LOGI(logTag, "Adding image " + image.toString());
        images.add(image);
        imagesAdapter.notifyDataSetChanged();
    }

    public String getCause() {
        return causeSpinner.getSelectedItem().toString();
    }

    /**
     * Comments are trimmed so that leading or trailing spaces alone do not count as a change in
     * hasChanges.
     */
    public String getComments() {
        return commentsView.getText().toString().trim();
    }

    /**
     * The null check lets this run before onCreateView has created the views, and it returns "" in
     * that case.
     */
    public String getDescription() {
        if(descriptionView != null)
            return descriptionView.getText().toString().trim();
        else
            return "";
    }

    public String getItem() {
        if(itemView != null)
            return itemView.getText().toString().trim();
        else
            return "";
    }

    public String getLocation() {
        if(locationView != null)
            return locationView.getText().toString().trim();
        else
            return "";
    }

    public String getStatus() {
        return statusSpinner.getSelectedItem().toString();
    }



    @Override
    public void itemClicked(Image image) {
        showImageDialog(image);
    }

    @Override
    public void itemLongClicked(View rootView, Image itemImage) {
        showImageMenu(rootView, itemImage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
         // The callback is only assigned when the context is an Activity. Any other context leaves
         // it null.
         if (context instanceof Activity){
            Activity activity =(Activity) context;
            // The cast failure is rethrown with a message naming the activity that lacks the
            // interface.
            try{
                callback = (DefectViewCallback)activity;
            }catch (ClassCastException e){
                throw new ClassCastException(activity.toString() + " must implement DefectViewCallback");
            }
        }
    }

    public void onBackConfirm(){
        // Leaves without asking when nothing changed and either an existing defect is open or a
        // new one has no item, location or description. For example, a new defect with only
        // comments typed exits silently and the comments are lost.
        if(!hasChanges() && (defect != null || !hasInput())){ //If user hasn't made any changes, don't give option to save
            callback.onUpPressed(defect);
        }else{
            showSaveDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_add_image) {
            callback.takePhoto(buildFileName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onCreateOptionsMenu and onOptionsItemSelected, which
        // drive saving and the up button.
        setHasOptionsMenu(true);
        // The data source is only opened later, in loadImagesForDefect, when it is first queried.
        imageDataSource = new ImageDataSource(getActivity());

        // The key check separates a real restore from a first launch. If the flag is somehow
        // missing, it defaults to true, so a restore errs toward offering to save.
        if(savedInstanceState != null && savedInstanceState.containsKey("Images")){
            images =  savedInstanceState.getParcelableArrayList("Images");
            wasChanged = savedInstanceState.getBoolean("WasChanged", true);
        }else{
            images = new ArrayList<>();
        }
        // Assumes the fragment was built through newInstance; without arguments getArguments
        // returns null.
        defect = getArguments().getParcelable("Defect");
        inspection = getArguments().getParcelable("Inspection");
        initialLocation = getArguments().getString("Location");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by earlier menus before the defect menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.defect_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect, container, false);
        LogUtils.LOGI(logTag, "OnCreateView Called");

        ArrayAdapter<CharSequence> itemAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.defect_items_array, android.R.layout.simple_dropdown_item_1line);

        ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.defect_locations_array, android.R.layout.simple_dropdown_item_1line);

        ArrayAdapter<CharSequence> descriptionAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.defect_descriptions_array, android.R.layout.simple_dropdown_item_1line);

        // Status and cause adapters are kept as fields because loadDefect looks up positions in
        // them.
        statusAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.defect_status_array, android.R.layout.simple_dropdown_item_1line);

        causeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.defect_cause_array, android.R.layout.simple_dropdown_item_1line);

        itemView = rootView.findViewById(R.id.item);
        locationView = rootView.findViewById(R.id.location);
        descriptionView = rootView.findViewById(R.id.description);
        statusSpinner = rootView.findViewById(R.id.status);
        causeSpinner = rootView.findViewById(R.id.cause);
        commentsView = rootView.findViewById(R.id.comments);
        descriptionImage = rootView.findViewById(R.id.description_image);

        itemView.setAdapter(itemAdapter);
        locationView.setAdapter(locationAdapter);
        descriptionView.setAdapter(descriptionAdapter);
        statusSpinner.setAdapter(statusAdapter);
        causeSpinner.setAdapter(causeAdapter);

        // Each text field gets the shared Config.filter plus a length cap: location 80, item 60,
        // description 250 and comments 500 characters.
        locationView.setFilters(new InputFilter[] {Config.filter, new InputFilter.LengthFilter(80)});
        itemView.setFilters(new InputFilter[] {Config.filter, new InputFilter.LengthFilter(60)});
        descriptionView.setFilters(new InputFilter[] {Config.filter, new InputFilter.LengthFilter(250)});
        commentsView.setFilters(new InputFilter[] {Config.filter, new InputFilter.LengthFilter(500)});

        //Prefill the location passed in the arguments
        if(initialLocation != null){
            locationView.setText(initialLocation);
        }

        if(defect != null){
            loadDefect();
            //If saved instance has no images, load any associated with the defect
            if(images.isEmpty()){
                loadImagesForDefect();
            }
        }

        ExpandableHeightGridView exGridView = rootView.findViewById(R.id.exGridView);
        // Must come after loadImagesForDefect, because that method replaces the images list and
        // the adapter keeps the list it is given here.
        imagesAdapter = new ImagesAdapter(getActivity(), images);
        exGridView.setAdapter(imagesAdapter);
        exGridView.setOnItemClickListener(this);
        exGridView.setOnItemLongClickListener(this);

        addImageButton = rootView.findViewById(R.id.fab_add_image);
        addImageButton.setOnClickListener(this);

        // UUIDs are compared ignoring case. Status and comments stay editable for defects carried
        // over from another inspection.
        if(defect != null && !defect.getInspectionUUID().equalsIgnoreCase(inspection.getInspectionUUID())){
            //Defects from another inspection keep their item, location, description and cause
            disableFields();
        }

        // Swaps the description icon to its filled version while the field has focus.
        descriptionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                   if(hasFocus){
                       descriptionImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                               R.drawable.ic_description_fill));
                   }else{
                       descriptionImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                               R.drawable.ic_description));
                   }
            }
        });

        // Moving focus to the layout keeps the text fields unfocused when the screen opens, so the
        // keyboard can be hidden right away.
        LinearLayout focusLayout = rootView.findViewById(R.id.focus_layout);
        focusLayout.requestFocus();
        HideKeyboard.hideSoftKeyboard(getActivity());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the images list because the grid adapter was built on that same
        // list.
        showImageDialog(images.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showImageMenu(view, images.get(position));
        // Returning true consumes the long press, so no normal click fires afterwards.
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackConfirm();
                return true;
            // Saving happens only after validation passes. The host decides what happens next,
            // because the fragment does not close itself here.
            case R.id.accept_defect:
                //Check valid input before saving
                if(validateInput()){
                    if(defect == null){
                        callback.createDefect(createNewDefect(), images);
                    }else{
                        callback.updateDefect(buildUpdatedDefect(), images);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.LOGI(logTag, "OnSaveInstanceState");
            // Only the photo list and change flag are saved here. Defect, inspection and location
            // come back from the arguments.
            outState.putParcelableArrayList("Images", images);
            outState.putBoolean("WasChanged", wasChanged);
        super.onSaveInstanceState(outState);
    }
    /**
     * Generates a new UUID and copies the inspection's UUID, property, type and date. Assigning
     * the field means a second save of the same screen updates this object instead of creating a
     * duplicate.
     */
    private Defect createNewDefect(){
        defect = new Defect(UUID.randomUUID().toString(),
                inspection.getInspectionUUID(),
                inspection.getPropertyUUID(),
                getItem(),
                getLocation(), getDescription(),
                getCause(),
                getStatus(),
                getComments(),
                inspection.getType(), inspection.getInspectionDate());
        LogUtils.LOGI(logTag, defect.toString());
        return defect;
    }

    /**
     * Changes the existing defect in place and stamps the current time as its update time. Any
     * other holder of this object sees the new values too.
     */
    private Defect buildUpdatedDefect(){
        LogUtils.LOGI(logTag, "Updating Defect");
        defect.setItem(getItem());
        defect.setLocation(getLocation());
        defect.setDescription(getDescription());
        defect.setCause(getCause());
        defect.setStatus(getStatus());
        defect.setComments(getComments());
        defect.setUpdatedOn(System.currentTimeMillis());
        return defect;
    }

    /**
     * Status and comments are deliberately left editable.
     */
    private void disableFields(){
        itemView.setEnabled(false);
        locationView.setEnabled(false);
        descriptionView.setEnabled(false);
        causeSpinner.setEnabled(false);
    }

    /**
     * With no photo changes, a new defect (defect == null) never counts as changed; onBackConfirm
     * handles that case through hasInput. For an existing defect, each stored field is compared
     * ignoring case with the trimmed input, so stored "Sink" and typed "sink " count as unchanged.
     * Each stored field must be non-null, since equalsIgnoreCase is called on it.
     */
    private boolean hasChanges(){
        if(wasChanged){
            return true;
        }else{
            if(defect == null){
                return false;
            }else if(!defect.getItem().equalsIgnoreCase(getItem())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 1");
                return true;
            }else if(!defect.getLocation().equalsIgnoreCase(getLocation())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 2");
                return true;
            }else if(!defect.getDescription().equalsIgnoreCase(getDescription())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 3");
                return true;
            }else if(!defect.getCause().equalsIgnoreCase(getCause())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 4");
                return true;
            }else if(!defect.getStatus().equalsIgnoreCase(getStatus())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 5");
                return true;
            }else if(!defect.getComments().equalsIgnoreCase(getComments())){
                LogUtils.LOGI(logTag, "NULL EMPTY CONFUSION 6");
                return true;
            }else{
                return false;
            }
        }
    }

    //True if any of the item, location or description fields have input
    private boolean hasInput(){
        return !(getItem().isEmpty() && getLocation().isEmpty() && getDescription().isEmpty());
    }

    /**
     * The spinners are selected by finding the stored text's position in their array adapters.
     */
    private void loadDefect(){
        LogUtils.LOGI(logTag, "Loading defect data " + defect.getItem());
        itemView.setText(defect.getItem());
        locationView.setText(defect.getLocation());
        descriptionView.setText(defect.getDescription());
        causeSpinner.setSelection(causeAdapter.getPosition(defect.getCause()));
        statusSpinner.setSelection(statusAdapter.getPosition(defect.getStatus()));
        commentsView.setText(defect.getComments());
    }

    private void loadImagesForDefect(){
        // The data source is opened before the query. The returned list replaces the field, so
        // this must run before imagesAdapter is created.
        imageDataSource.open();
        images = imageDataSource.findImagesForDefect(defect.getDefectUUID());
    }

    /**
     * Location is checked before item, so only the first missing field is reported in the toast.
     */
    private boolean validateInput(){
        if(getLocation().isEmpty()){
            Toast.makeText(getActivity(), "Please enter a location", Toast.LENGTH_SHORT).show();
            return false;
        }else if(getItem().isEmpty()){
            Toast.makeText(getActivity(), "Please enter an item", Toast.LENGTH_SHORT).show();
            return false;
        }else{
            return true;
        }

    }

    /**
     * The popup is anchored to the pressed grid cell or view and offers to view or delete this
     * image.
     */
    private void showImageMenu(View rootView, final Image image){

        PopupMenu popup = new PopupMenu(getActivity(), rootView);

        popup.getMenuInflater().inflate(R.menu.image_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position of the default case does not matter; unmatched ids return false so
                // the event is not consumed.
                switch(item.getItemId()){
                    default:
                        return false;
                    case R.id.view_image:
                        showImageDialog(image);
                        return true;
                    case R.id.delete_image:
                        removeImage(image);
                        return true;
                }
            }
        });
        popup.show();
    }

    /**
     * Emptiness is checked on trimmed text, but the raw text is used. For example, location
     * "Kitchen" with item "Sink" gives "Kitchen Sink", location alone gives "Kitchen " with a
     * trailing space, and neither gives "defect".
     */
    private String buildDisplayName(){
        String displayName = "";
        if(!getLocation().isEmpty()){
            displayName = locationView.getText().toString() + " ";
        }
        if(!getItem().isEmpty()){
            displayName = displayName + itemView.getText().toString();
        }
        if(displayName.isEmpty()){
            displayName = "defect";
        }
        return displayName;
    }

    /**
     * Same rules as buildDisplayName but joined with a hyphen, for example "Kitchen-Sink".
     */
    private String buildFileName(){
        String fileName = "";
        if(!getLocation().isEmpty()){
            fileName = locationView.getText().toString() + "-";
        }
        if(!getItem().isEmpty()){
            fileName = fileName + itemView.getText().toString();
        }
        if(fileName.isEmpty()){
            fileName = "defect"; //Default name
        }
        return fileName;
    }

    private void showImageDialog(Image image){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog gets the whole list so other photos can be browsed. Removal from the dialog
        // goes through removeImage, and the position it reports is ignored.
        ImageViewDialog imageViewDialog = ImageViewDialog.newInstance(image, images);
        imageViewDialog.setImageViewCallback(new ImageViewDialog.ImageViewCallback() {
            @Override
            public void onRemoveImage(Image image, int position) {
                removeImage(image);
            }
        });
        imageViewDialog.show(fm, "image_dialog");
    }

    /**
     * Marks the form as changed, asks the host to delete the image, then removes it from the
     * shared list by equality and refreshes the grid.
     */
    private void removeImage(Image image) {
        wasChanged = true;
        callback.deleteImage(image);
        images.remove(image);
        imagesAdapter.notifyDataSetChanged();
    }

    /**
     * If validation fails after Save, the dialog still closes and a toast explains what is
     * missing, leaving the user on the form. Discard passes the original defect, or null for a new
     * one, so unsaved edits are dropped.
     */
    private void showSaveDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Save Changes?");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Save the defect if the input is valid
                if(defect == null){
                    if(validateInput())
                        callback.createDefect(createNewDefect(), images);
                }else{
                    if(validateInput())
                        callback.updateDefect(buildUpdatedDefect(), images);
                }
            }
        });
        builder.setNegativeButton("Discard Changes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Discard the changes and go up
                callback.onUpPressed(defect);
            }
        });
        builder.show();
    }

}
