/*
 * Shows an inspection's images in a two-column grid backed by ImageDataSource and lets the user
 * add, view, filter and delete them. The Inspection comes in through the argument bundle set by
 * newInstance and is read in onCreate, so onCreateView and every later method rely on that step
 * having run. loadImages replaces the images list on each query, and a new list reaches the grid
 * only through setupAdapter or changeDataSet. The filter field remembers the last query so
 * download events reload the same subset. The hosting activity must implement ImagesCallback,
 * which the add button calls, and addPhoto turns a given file path into a stored image shown at
 * the top of the grid.
 */
package com.zenvenia.redrabbit.ui.images;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ImagesRecyclerAdapter;
import com.zenvenia.redrabbit.api.event.DownloadEvent;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.custom.StateRecyclerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.UUID;

public class ImagesFragment extends Fragment implements ImagesRecyclerAdapter.ClickListener {
    private StateRecyclerView recyclerView;
    private ImagesRecyclerAdapter adapter;

    /**
     * Current query result; it is swapped for a new list rather than edited, and it is saved under
     * the "Images" key so onCreate can restore it.
     */
    private ArrayList<Image> images;
    /**
     * Label of the last query, one of "All", "General", "Defects" or "Checklist"; onCreateView
     * resets it from the inspection type.
     */
    private String filter = "All";

    private ImageDataSource dataSource;
    private Inspection inspection ;

    private Snackbar snackbar;
    private ImagesCallback callback;

    /**
     * Implemented by the hosting activity; the add button delegates capture to it because the
     * fragment does not start the camera itself.
     */
    public interface ImagesCallback{
        public void takePicture();
    }

    public static ImagesFragment newInstance(Inspection inspection){
        Bundle args = new Bundle();
        args.putParcelable("InspectionBundle", inspection);

        ImagesFragment fragment = new ImagesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds an Image with a random UUID, the inspection and property UUIDs, a label of the
     * property reference plus " General" and the current time, then inserts it into the database.
     * The grid is updated by inserting at index 0 instead of reloading, so the new picture appears
     * first whatever filter is active.
     */
    public void addPhoto(String path){
        Image image = new Image(
                UUID.randomUUID().toString(),
                inspection.getInspectionUUID(),
                inspection.getPropertyUUID(),
                getImageLabel(),
                path,
                System.currentTimeMillis());

        //save image to database
        dataSource.open();
        // The data source is opened before each database call, as in loadImages and deleteImage.
        dataSource.insertImage(image);

        adapter.add(image, 0);
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Runs for DownloadEvent posts on the app bus only while the fragment is started, between
     * onStart and onStop. Only events of type "Image" are handled, and type and status are
     * compared ignoring case.
     */
    @Subscribe
    public void getImageDownloadMessage(DownloadEvent event){
        if(event.getType().equalsIgnoreCase("Image")) {
            if (event.getStatus().equalsIgnoreCase("Success")) {
                // On success the current filter is queried again and the new list is given to the
                // adapter, so downloaded images appear without touching the toggle.
                loadImages(filter);
                adapter.changeDataSet(images);

                snackbar = Snackbar.make(recyclerView, event.getMessage(), Snackbar.LENGTH_SHORT);
            }else if (event.getStatus().equalsIgnoreCase("No Data")){
                snackbar = Snackbar.make(recyclerView, event.getMessage(), Snackbar.LENGTH_SHORT);
            }else if (event.getStatus().equalsIgnoreCase("Failed")){
                snackbar = Snackbar.make(recyclerView, event.getMessage(), Snackbar.LENGTH_SHORT);
            }

            // The snackbar field keeps its last value between events, and the isShown check avoids
            // showing one that is already on screen.
            if (snackbar != null && !snackbar.isShown()) {
                snackbar.show();
            }
        }
    }

    @Override
    public void itemClicked(Image image) {
        showImageDialog(image);
    }

    @Override
    public void itemLongClicked(View view, final Image image) {
        showImageMenu(view, image);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            Activity activity = (Activity)context;
            try {
                callback = (ImagesCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement images callback");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dataSource = new ImageDataSource(getActivity());
        if(savedInstanceState != null && savedInstanceState.containsKey("Images")){
            images = savedInstanceState.getParcelableArrayList("Images");
        }else {
            images = new ArrayList<>();
        }

        // Depends on the bundle written by newInstance; without it getArguments() returns null and
        // this line throws.
        inspection = getArguments().getParcelable("InspectionBundle");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Checklist reports get no images menu, so the toggle handled in onOptionsItemSelected is
        // only reachable for other reports. menu.clear removes any items already present before
        // the images menu is inflated.
        if (!inspection.isChecklistReport()) {
            menu.clear();
            inflater.inflate(R.menu.images_menu, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        recyclerView = view.findViewById(R.id.image_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setEmptyView(view.findViewById(R.id.empty_images_layout));

        // Checklist reports only ever query "Checklist" images; all other reports start with
        // "All".
        filter = inspection.isChecklistReport() ? "Checklist" : "All";
        loadImages(filter);
        // Created after loadImages so the adapter starts with the freshly queried list.
        setupAdapter();

        FloatingActionButton fab = view.findViewById(R.id.fab_add_image);

        // Adding photos is allowed only while the status is "Allocated" (ignoring case) and the
        // report is not a checklist; otherwise the button is hidden.
        if (inspection.getStatus().equalsIgnoreCase("Allocated") && !inspection.isChecklistReport()) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.takePicture();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.toggle_images:
                // The menu item's own title holds the current filter and cycles All, General,
                // Defects, back to All. For example, tapping while it reads "All" retitles it
                // "General" and loads General images. Any other title leaves the filter and list
                // unchanged.
                String label = item.getTitle().toString();
                if(label.equalsIgnoreCase("All")){
                    item.setTitle("General");
                    filter = "General";
                    loadImages("General");
                }else if(label.equalsIgnoreCase("General")){
                    item.setTitle("Defects");
                    filter = "Defects";
                    loadImages("Defects");
                }else if(label.equalsIgnoreCase("Defects")){
                    item.setTitle("All");
                    filter = "All";
                    loadImages("All");
                }

                // Needed because loadImages replaced the list reference, so the adapter would
                // otherwise keep showing the old one.
                adapter.changeDataSet(images);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("Images", images);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStop so bus events never arrive while the fragment is
        // stopped.
        InspectionApp.bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        InspectionApp.bus.unregister(this);
    }

    /**
     * Replaces the inspection read from arguments; later queries, labels and menu decisions use
     * the new value.
     */
    public void setInspection(Inspection inspection) {
        this.inspection = inspection;
    }

    private void setupAdapter(){
        adapter = new ImagesRecyclerAdapter(getActivity(), images);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reassigns images to a fresh query for this inspection and type; callers must pass the result
     * on to the adapter themselves.
     */
    private void loadImages(String type) {
        dataSource.open();
        images = dataSource.findAllImages(inspection, type);
    }

    /**
     * Long-press menu offering view and delete for the pressed image; returning false for other
     * items lets the menu handle them.
     */
    private void showImageMenu(View view, final Image image) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.image_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.view_image:
                        showImageDialog(image);
                        return true;

                    case R.id.delete_image:
                        deleteImage(image);
                        return true;

                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    private void showImageDialog(Image image){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog receives the whole current list along with the tapped image, and a removal
        // inside the dialog is routed to deleteImage.
        final ImageViewDialog imageViewDialog = ImageViewDialog.newInstance(image, images);

        imageViewDialog.setImageViewCallback(new ImageViewDialog.ImageViewCallback() {
            @Override
            public void onRemoveImage(Image image, int position) {
                deleteImage(image);
            }
        });

        imageViewDialog.show(fm, "image_dialog");

    }

    private String getImageLabel(){
        return inspection.getPropertyReference() + " General";
    }

    /**
     * Removes the row from the database first, then from the adapter, so the grid only changes
     * after the delete call returns.
     */
    private void deleteImage(Image image){
        dataSource.open();
        dataSource.delete(image);
        adapter.remove(image);
    }
}
