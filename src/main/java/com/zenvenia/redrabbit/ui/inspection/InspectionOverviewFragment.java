/*
 * Shows one inspection, read from the fragment arguments under "InspectionBundle", and lets the
 * user open map, calendar, email and dialler apps, edit the comments and change the inspection
 * date or time. The host activity must implement InspectionOverviewCallback: onAttach casts it,
 * every edit to the model is handed to its updateInspection, and the navigation buttons call its
 * other methods. The fragment registers on InspectionApp.bus in onCreate and unregisters in
 * onDestroy, so update events for the same inspection can replace the model in between. A date
 * change comes from a spinner choice, either directly or through a picker fragment whose result
 * arrives in onActivityResult. Each change ends in saveInspectionDate, which saves the inspection,
 * rebuilds the spinners and schedules a sync worker when the value really changed.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.workers.WorkerHelper;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

/**
 * Inspection overview screen
 */
public class InspectionOverviewFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Tag for the LOGI messages written when a new date arrives from a picker and when a date is
     * saved.
     */
    private static final String LOG_TAG = LogUtils.makeLogTag("InspectionOverview");

    /**
     * Set from the arguments in onCreate and possibly replaced by bus events; comment and date
     * edits change this same object in place before passing it to the listener.
     */
    private Inspection inspection;

    // Date of inspection
    private Spinner dateSpinner;
    // Time of inspection
    private Spinner timeSpinner;
    // Address
    private TextView addressText;
    // PropertyReference
    private TextView propertyReferenceText;
    // Inspection type
    private TextView inspectionTypeText;
    // LandlordName
    private TextView landlordNameText;
    // LandlordEmail
    private TextView landlordEmailText;
    // LandlordMobile
    private TextView landlordMobileText;
    // TenantName
    private TextView tenantNameText;
    // TenantEmail
    private TextView tenantEmailText;
    // TenantMobile
    private TextView tenantMobileText;
    // Comments
    private TextView commentsText;
    // Defects or checklist button
    private Button defectsButton;

    // Listener for communicating with host activity
    private InspectionOverviewCallback listener;

    /**
     * Counts onItemSelected calls since the spinners were last filled; populateSpinners resets it
     * to zero so that the first two calls after new adapters are set can be ignored.
     */
    private int spinnerSelectionCount = 0;

    /**
     * Delivered by the bus once onCreate has registered this fragment; because no view is
     * refreshed here, new values show only when populateViews or populateSpinners runs again, for
     * example after the next date save.
     */
    @Subscribe
    public void handleInspectionUpdateEvent(InspectionUpdateEvent event) {
        // Only an event for this inspection replaces the model; it does not refresh the views.
        if (event.getInspection() != null
                && event.getInspection().getInspectionUUID().equals(inspection.getInspectionUUID())) {
            this.inspection = event.getInspection();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the date picker and the time picker are given 3010 as their target request code,
        // and both return a full timestamp under the same extra, so this one branch handles
        // either.
        if (requestCode == 3010) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.LOGI(LOG_TAG, "Received new date from picker");
                // With RESULT_OK the intent is expected to carry its extras; a cancelled picker
                // skips this branch and the stored date is kept.
                long millis = data.getExtras().getLong("INSPECTION_DATE");
                saveInspectionDate(millis);
            }
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; a failed cast is rethrown with a message that names
        // the activity, so a host that does not implement the callback fails at attach time rather
        // than at its first click.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                listener = (InspectionOverviewCallback) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() +
                        " must implement OnInspectionSelected");
            }
        }

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        switch (id) {
            // Map icon
            case R.id.view_map:
                // Falls back to the property reference when the address is null or empty, so the
                // map search still gets some text to look for.
                String viewMapAddress =
                        (inspection.getAddress() == null || inspection.getAddress().isEmpty())
                            ? inspection.getPropertyReference()
                            : inspection.getAddress();
                // Spaces are encoded by hand so the query survives Uri.parse, for example "A B"
                // becomes "geo:0,0?q=A%20B".
                viewMapAddress = viewMapAddress.replace(" ", "%20");
                String geoUri =
                        "geo:0,0?q="
                                + viewMapAddress;
                // A geo URI with 0,0 and a q parameter asks the map app to search for the text
                // rather than to show a coordinate.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                try {
                    startActivity(mapIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getActivity(),
                            "No navigation app installed",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            // Calendar icon
            case R.id.create_event:
                // Opens the calendar's new-event screen with the title built from the property
                // reference, starting at the stored inspection time and ending 3600000 ms (60 × 60
                // × 1000, one hour) later.
                startActivity(new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE, inspection.getPropertyReference() + " Inspection")
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, inspection.getAddress())
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, inspection.getInspectionDate())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                inspection.getInspectionDate() + 3600000L));
                break;
            case R.id.email_landlord:
                Intent landlordEmailIntent = new Intent(Intent.ACTION_SENDTO);
                landlordEmailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // EXTRA_EMAIL takes an array of addresses, so the single landlord address is
                // wrapped in a one-element array.
                landlordEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {inspection.getLandlordEmail()});
                landlordEmailIntent.putExtra(Intent.EXTRA_SUBJECT, inspection.getPropertyReference() + " - inspection");
                try {
                    startActivity(landlordEmailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getActivity(),
                            "No email app installed",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case R.id.call_landlord:
                // ACTION_DIAL only fills the number into the dialler and leaves placing the call
                // to the user.
                Intent landlordCallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + inspection.getLandlordMobile()));
                try {
                    startActivity(landlordCallIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getActivity(),
                            "Function not supported on your device",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            // Same steps as the landlord email, using the tenant address; the toast text differs
            // when no app can handle it.
            case R.id.email_tenant:
                Intent tenantEmailIntent = new Intent(Intent.ACTION_SENDTO);
                tenantEmailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                tenantEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{inspection.getTenantEmail()});
                tenantEmailIntent.putExtra(Intent.EXTRA_SUBJECT, inspection.getPropertyReference() + " - inspection");
                try {
                    startActivity(tenantEmailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getActivity(),
                            "Function not supported on your device",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case R.id.call_tenant:
                Intent tenantCallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + inspection.getTenantMobile()));
                try {
                    startActivity(tenantCallIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getActivity(),
                            "Function not supported on your device",
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case R.id.edit_comments:
                // Inflated with no parent because the dialog supplies the window that holds the
                // view.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View promptView = inflater.inflate(R.layout.comments_prompt, null);

                final EditText editText = promptView.findViewById(R.id.comments);
                // Input passes Config.filter and is then capped at 5000 characters.
                editText.setFilters(new InputFilter[]{ Config.filter, new InputFilter.LengthFilter(5000)});

                // Pre-filled with the stored comments so that the user edits them rather than
                // retyping.
                editText.setText(inspection.getComments());
                // Not cancelable, so the dialog closes only through Save or Cancel; Cancel has no
                // listener and leaves both the model and the view unchanged.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_general_comments)
                        .setView(promptView)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.dialog_action_save),
                                new DialogInterface.OnClickListener() {
                                    // Updates the visible text and the model first, hides the
                                    // keyboard and only then hands the changed inspection to the
                                    // host to save, so the saved object already carries the new
                                    // comments.
                                    public void onClick(DialogInterface dialog, int id) {
                                        commentsText.setText(editText.getText());
                                        inspection.setComments(editText.getText().toString());
                                        InputMethodManager imm = (InputMethodManager)
                                                getActivity()
                                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        listener.updateInspection(inspection);
                                    }
                                })
                        .setNegativeButton(getString(R.string.dialog_action_cancel), null)
                        .show();
                break;
            case R.id.view_defects:
                // The button reads "Checklist" or "Defects" depending on the report type, but both
                // labels lead to the same callback.
                listener.viewDefects(inspection);
                break;
            case R.id.capture_signature:
                // The signature button opens the report through the host's viewReport.
                this.listener.viewReport(inspection);
                break;
            case R.id.view_images:
                listener.viewImages(inspection);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below would not be invoked for this fragment.
        setHasOptionsMenu(true);
        // retrieve inspection from args
        this.inspection = getArguments().getParcelable("InspectionBundle");

        // Registered before any view exists, so an update event can arrive before onCreateView;
        // unregistered in onDestroy.
        InspectionApp.bus.register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.inspection_overview_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here because the container attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_inspection_overview, container, false);

        propertyReferenceText = rootView.findViewById(R.id.property_reference);
        dateSpinner = rootView.findViewById(R.id.date_spinner);
        timeSpinner = rootView.findViewById(R.id.time_spinner);
        addressText = rootView.findViewById(R.id.address);
        inspectionTypeText = rootView.findViewById(R.id.inspection_type);
        landlordNameText = rootView.findViewById(R.id.landlord_name);
        landlordEmailText = rootView.findViewById(R.id.landlord_email);
        landlordMobileText = rootView.findViewById(R.id.landlord_mobile);
        tenantNameText = rootView.findViewById(R.id.tenant_name);
        tenantEmailText = rootView.findViewById(R.id.tenant_email);
        tenantMobileText = rootView.findViewById(R.id.tenant_mobile);
        commentsText = rootView.findViewById(R.id.comments);
        ImageButton createEventButton = rootView.findViewById(R.id.create_event);
        ImageButton viewMapButton = rootView.findViewById(R.id.view_map);
        ImageButton emailLandlordButton = rootView.findViewById(R.id.email_landlord);
        ImageButton callLandlordButton = rootView.findViewById(R.id.call_landlord);
        ImageButton emailTenantButton = rootView.findViewById(R.id.email_tenant);
        ImageButton callTenantButton = rootView.findViewById(R.id.call_tenant);
        ImageButton editCommentsButton = rootView.findViewById(R.id.edit_comments);
        defectsButton = rootView.findViewById(R.id.view_defects);
        Button captureSignatureButton = rootView.findViewById(R.id.capture_signature);
        Button viewImagesButton = rootView.findViewById(R.id.view_images);

        // Add event handlers
        createEventButton.setOnClickListener(this);
        // Both spinners share this listener; onItemSelected tells them apart by the parent view
        // id.
        dateSpinner.setOnItemSelectedListener(this);
        timeSpinner.setOnItemSelectedListener(this);
        viewMapButton.setOnClickListener(this);
        emailLandlordButton.setOnClickListener(this);
        callLandlordButton.setOnClickListener(this);
        emailTenantButton.setOnClickListener(this);
        callTenantButton.setOnClickListener(this);
        editCommentsButton.setOnClickListener(this);
        defectsButton.setOnClickListener(this);
        captureSignatureButton.setOnClickListener(this);
        viewImagesButton.setOnClickListener(this);

        // Runs only after every field above has been looked up, since it writes into all of them.
        populateViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus to match onCreate, and drops the host reference so that no
        // further callbacks go to it.
        InspectionApp.bus.unregister(this);
        listener = null;
    }

    /**
     * Ignores the first two selections, which the spinners fire when their adapters are set.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Example: populateSpinners sets two adapters, which fires calls 1 and 2 that are ignored;
        // the user's next choice is call 3 and is handled.
        spinnerSelectionCount++;

        if (spinnerSelectionCount <= 2) {
            return;
        }

        // Routes to the handler whose position numbers match that spinner's item list.
        switch (parent.getId()) {
            case R.id.time_spinner:
                onTimeOptionSelected(position);
                break;
            case R.id.date_spinner:
                onDateOptionSelected(position);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow is left to the host to handle; any other item goes to the
            // default handling.
            case android.R.id.home:
                listener.onHomeAsUpPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Populate UI with inspection values
     */
    private void populateViews() {
        propertyReferenceText.setText(inspection.getPropertyReference());
        populateSpinners();
        addressText.setText(inspection.getAddress());
        // The inspection type is inserted into the localized label format instead of being shown
        // bare.
        inspectionTypeText.setText(String.format(getString(R.string.label_inspection_type), inspection.getType()));
        landlordNameText.setText(inspection.getLandlordName());
        landlordEmailText.setText(inspection.getLandlordEmail());
        landlordMobileText.setText(inspection.getLandlordMobile());
        tenantNameText.setText(inspection.getTenantName());
        tenantEmailText.setText(inspection.getTenantEmail());
        tenantMobileText.setText(inspection.getTenantMobile());
        commentsText.setText(inspection.getComments());
        // Labels the button by report type; the click always goes to viewDefects.
        defectsButton.setText(inspection.isChecklistReport() ? "Checklist" : "Defects");
    }

    private void populateSpinners() {
        // Reset before the adapters are set so the selection calls they trigger count as the two
        // ignored ones.
        spinnerSelectionCount = 0;

        // Position 0 shows the stored date, so leaving it selected changes nothing; the order of
        // these items must match the case numbers in onDateOptionSelected.
        String[] dateItems = new String[] {
                inspection.getFormattedInspectionDate(),
                "Today",
                "Tomorrow",
                "Set date..."};

        ArrayAdapter<String> dateAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, dateItems);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);

        // Same pattern as the date items; the order must match the cases in onTimeOptionSelected.
        String[] timeItems = new String[] {
                inspection.getFormattedInspectionTime(),
                "Now",
                "Set time..."};

        ArrayAdapter<String> timeAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, timeItems);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
    }

    private void onDateOptionSelected(int position) {
        // chosenDate starts at the current moment and previousDate at the stored date, so each
        // case combines parts of the two.
        Calendar chosenDate = Calendar.getInstance();
        Calendar previousDate = Calendar.getInstance();
        previousDate.setTimeInMillis(inspection.getInspectionDate());

        switch (position) {
            case 0:
                // Do nothing
                break;
            // Keeps the stored time of day on today's date; the milliseconds still come from now,
            // for example a stored 14:30:00 gives today 14:30:00 plus the current millisecond.
            case 1:
                // Today
                chosenDate.set(Calendar.HOUR_OF_DAY, previousDate.get(Calendar.HOUR_OF_DAY));
                chosenDate.set(Calendar.MINUTE, previousDate.get(Calendar.MINUTE));
                chosenDate.set(Calendar.SECOND, previousDate.get(Calendar.SECOND));
                saveInspectionDate(chosenDate.getTimeInMillis());
                break;
            case 2:
                // Tomorrow
                chosenDate.set(Calendar.DAY_OF_MONTH, chosenDate.get(Calendar.DAY_OF_MONTH) + 1);
                chosenDate.set(Calendar.HOUR_OF_DAY, previousDate.get(Calendar.HOUR_OF_DAY));
                chosenDate.set(Calendar.MINUTE, previousDate.get(Calendar.MINUTE));
                chosenDate.set(Calendar.SECOND, previousDate.get(Calendar.SECOND));
                saveInspectionDate(chosenDate.getTimeInMillis());
                break;
            case 3:
                // Set date in picker
                DatePickerFragment newFragment = DatePickerFragment.newInstance(inspection.getInspectionDate());
                newFragment.setTargetFragment(InspectionOverviewFragment.this, 3010);
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
        }
    }

    private void onTimeOptionSelected(int position) {
        Calendar chosenDate = Calendar.getInstance();
        Calendar previousDate = Calendar.getInstance();
        previousDate.setTimeInMillis(inspection.getInspectionDate());

        switch (position) {
            case 0:
                // Do nothing
                break;
            case 1:
                // Now
                chosenDate.set(Calendar.YEAR, previousDate.get(Calendar.YEAR));
                chosenDate.set(Calendar.MONTH, previousDate.get(Calendar.MONTH));
                chosenDate.set(Calendar.DAY_OF_MONTH, previousDate.get(Calendar.DAY_OF_MONTH));
                saveInspectionDate(chosenDate.getTimeInMillis());
                break;
            case 2:
                // Set time in picker
                TimePickerFragment newFragment = TimePickerFragment.newInstance(inspection.getInspectionDate());
                newFragment.setTargetFragment(InspectionOverviewFragment.this, 3010);
                newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
                break;
        }
    }

    /**
     * Saves the long value of the current date as the inspection date
     * @param millis the new inspection date in the form of long milliseconds
     */
    private void saveInspectionDate(long millis) {
        LogUtils.LOGI(LOG_TAG, "Setting new date");
        // Read before the setter overwrites it so the comparison at the end can tell whether the
        // date really changed.
        long existingInspectionDate = inspection.getInspectionDate();
        inspection.setInspectionDate(millis);
        // The change timestamp is updated even when the new value equals the old one.
        inspection.setDateChangedOn(System.currentTimeMillis());

        // update spinners and save inspection
        listener.updateInspection(inspection);
        // Rebuilds both spinners so position 0 shows the new date and time, and resets the counter
        // so the selection calls from the new adapters are ignored.
        populateSpinners();

        // Schedule a sync when the date changed
        if (existingInspectionDate != millis)
            WorkerHelper.scheduleInspectionDateSyncWorker(inspection);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    interface InspectionOverviewCallback {
        /**
         * Called after a comment edit and after each date or time save, with the same inspection
         * object this fragment holds.
         */
        void updateInspection(Inspection inspection);
        /**
         * Called by the defects or checklist button.
         */
        void viewDefects(Inspection inspection);
        /**
         * Called by the capture signature button.
         */
        void viewReport(Inspection inspection);
        /**
         * Called by the view images button.
         */
        void viewImages(Inspection inspection);
        /**
         * Called when the action bar home item is selected.
         */
        void onHomeAsUpPressed();
    }
}
