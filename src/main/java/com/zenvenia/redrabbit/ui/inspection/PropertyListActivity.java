/*
 * Lets an inspector pick a property by searching the inspection service, or add a new one through
 * an address dialog, and hands the chosen property back to the calling activity as its result.
 * Queries of three or more characters go through searchProperties. Its Retrofit callback either
 * fills the adapter or sets the image and text of the recycler view's empty view. Tapping a result
 * fetches the full property record behind a progress dialog the user cannot cancel. Saving a new
 * address skips the network. Both paths end in returnProperty, which tags the property with its
 * source and finishes with RESULT_OK.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.PropertyListAdapter;
import com.zenvenia.redrabbit.model.Property;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.ui.custom.LoadingStateRecyclerView;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PropertyListActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        PropertyListAdapter.PropertyItemListener, InspectionAddressDialog.AddressSaveCallback,
        View.OnClickListener{

    /**
     * Tag passed to LogUtils when a download response or an error-body read failure is logged.
     */
    private static final String logTag = LogUtils.makeLogTag("PropertyList");
    private String inspectorUuid;
    private LoadingStateRecyclerView recyclerView;
    private PropertyListAdapter adapter;
    private List<Property> properties = new ArrayList<>();
    /**
     * Latest search request; a new search cancels it, and callbacks compare against it to drop
     * responses from earlier queries.
     */
    private Call<List<Property>> searchCall;
    /**
     * Created anew for each download; the download callbacks dismiss whichever dialog this field
     * holds when they run.
     */
    private ProgressDialog progressDialog;

    /**
     * The user cannot cancel the dialog, so it stays until a download callback dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Downloading Property Info");
        progressDialog.setMessage("Please wait while we get the latest property info");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Only the add-property button is handled here; any other view id does nothing.
        switch (view.getId()) {
            case R.id.fab_add_property:
                showAddressDialog();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_list);
        setDefaultHomeAsUpEnabled();
        setTitle("Select a property");
        // Read once here and sent with every search and download request.
        inspectorUuid = UserUtils.getInspectorUuid(this);
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.property_search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Makes the search text white with a light grey hint, then sets the cursor drawable by
        // reflection on TextView's private field. Any exception from these steps, including a
        // missing field, is swallowed, so the menu still appears with default styling.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        try {
            searchAutoComplete.setTextColor(Color.WHITE);
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.light_grey));
            Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(searchAutoComplete, R.drawable.cursor);
        } catch (Exception e) {}

        searchView.setFocusable(true);
        // Expanding the search view at once lets the user type without first tapping the search
        // icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPropertySelected(Property property) {
        // Only the UUID is used; the full property is downloaded before it is returned.
        downloadProperty(property.getPropertyUUID());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An emptied field clears the list. A query needs at least three characters: "ab" does
        // nothing, "abc" starts a request, and each later keystroke starts a new one.
        if (newText == null || newText.isEmpty()) {
            adapter.clearPropertyListResult();
        }

        if (newText != null && newText.length() > 2) {
            searchProperties(newText);
        }
        // Returning false lets the SearchView also run its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Same three-character minimum as while typing, but here a snackbar tells the user why
        // nothing happened.
        if (query.length() < 3) {
            Snackbar.make(recyclerView, "Please enter at least 3 letters to search", Snackbar.LENGTH_LONG).show();
            return false;
        }
        searchProperties(query);
        return false;
    }

    @Override
    public void onSave(Property property) {
        // A property created in the address dialog is returned at once with the app as its source.
        returnProperty(property, Property.SOURCE_APP);
    }

    private void searchProperties(final String query) {
        // Earlier results are dropped before each query, and an earlier search still in flight is
        // cancelled, so results from different searches never share the list.
        adapter.clearPropertyListResult();
        properties = new ArrayList<>();
        recyclerView.setLoading(true);
        InspectionApp app = (InspectionApp) getApplication();
        if (searchCall != null) searchCall.cancel();
        searchCall = app.getInspectionService().getProperties(inspectorUuid, query);
        searchCall.enqueue(new Callback<List<Property>>() {
            @Override
            public void onResponse(Call<List<Property>> call, Response<List<Property>> response) {
                // A response to any call but the latest belongs to an outdated query and is
                // ignored.
                if (call != searchCall) return;
                // An unsuccessful HTTP status is handled like a network failure: loading stops and
                // the error state is shown.
                if (!response.isSuccessful()) {
                    showSearchError();
                    return;
                }
                recyclerView.setLoading(false);
                // A missing or empty body shows a no-results title that names the query.
                if (response.body() == null || response.body().size() == 0) {
                    adapter.clearPropertyListResult();
                    showNoResultsMessage(query);
                } else {
                    showResults(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Property>> call, Throwable t) {
                if (call != searchCall) return;
                showSearchError();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.property_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the initial list instance; later results reach it only through adapter
        // calls.
        adapter = new PropertyListAdapter(this, properties);
        adapter.setPropertyItemListener(this);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(recyclerView.getContext(),
                        layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // This view shows while the adapter has no items, with the image and text set by
        // setEmptyState.
        recyclerView.setEmptyView(findViewById(R.id.empty_view));

        // Before any search the list is empty and the instructions show as the empty state.
        showSearchInstructions();

        adapter.clearPropertyListResult();
        findViewById(R.id.fab_add_property).setOnClickListener(this);
    }

    private void showSearchInstructions() {
        setEmptyState(R.drawable.empty_property_search_instruction, getString(R.string.empty_view_title_property_list), getString(R.string.empty_view_message_property_list));
    }

    private void showAddressDialog() {
        InspectionAddressDialog addressDialog = InspectionAddressDialog.newInstance(new Property());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(addressDialog, "address_dialog");
        // Allows the commit even after state was saved, accepting that the dialog may not be
        // restored.
        ft.commitAllowingStateLoss();
    }

    private void showNoResultsMessage(String query) {
        setEmptyState(R.drawable.empty_property_search_instruction, "No properties found matching " + query, getString(R.string.empty_view_message_no_properties));
    }

    /**
     * Sets the image, title and message shown by the recycler view's empty view.
     */
    private void setEmptyState(int drawable, String header, String message) {
        recyclerView.setEmptyImage(this, drawable);
        recyclerView.setEmptyTitle(header);
        recyclerView.setEmptyMessage(message);
    }

    /**
     * The parameter shadows the field; results are appended one by one to the adapter, which was
     * cleared when the search began.
     */
    private void showResults(List<Property> properties) {
        if (properties == null || properties.size() == 0) {
            adapter.clearPropertyListResult();
            return;
        }
        for (Property property : properties) {
            adapter.addProperty(property);
        }
    }

    private void showSearchError() {
        recyclerView.setLoading(false);
        showErrorState("Please check your connection and try again.");
        // Besides the error empty state, a snackbar briefly reports the failure.
        Snackbar.make(recyclerView, "Error searching for properties.", Snackbar.LENGTH_LONG).show();
    }

    private void returnProperty(Property property, String source) {
        Intent intent = new Intent();
        // The source tells the caller whether the property came from the server or was created in
        // the app.
        property.setSource(source);
        // The caller reads the property from the "Property" extra of the result intent.
        intent.putExtra("Property", property);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The instructions are set first and then replaced at once by the error image and texts.
     */
    private void showErrorState(String message) {
        showSearchInstructions();
        setEmptyState(R.drawable.empty_property_search_error, "Unable to search for properties", message);
    }

    private void downloadProperty(String propertyUuid) {
        showProgressDialog();
        InspectionApp app = (InspectionApp) getApplication();
        Call<Property> call = app.getInspectionService().getProperty(inspectorUuid, propertyUuid);
        call.enqueue(new Callback<Property>() {
            @Override
            public void onResponse(Call<Property> call, final Response<Property> response) {
                // A missing body means an error response. Its error body text, if any, is shown in
                // a snackbar, and a failure to read it is only logged.
                if (response.body() == null) {
                    if (response.errorBody() != null) {
                        try {
                            Snackbar.make(getParentLayout(), response.errorBody().string(), Snackbar.LENGTH_LONG).show();
                        } catch (IOException e) {
                            LogUtils.LOGE(logTag, e.getMessage());
                        }
                    }
                    progressDialog.dismiss();
                    return;
                }
                LogUtils.LOGI(logTag, response.body().toString());
                // On success the dialog stays up 2000 ms longer, then the property is returned
                // with the server as its source.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        returnProperty(response.body(), Property.SOURCE_SERVER);
                    }
                }, 2000);
            }

            @Override
            public void onFailure(Call<Property> call, Throwable t) {
                // A transport failure dismisses the dialog and leaves the user on the list to try
                // again.
                progressDialog.dismiss();
                Snackbar.make(recyclerView, "Error downloading property. Please check your connection and try again.", Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
