/*
 * Uploads a locally stored inspection to the API and keeps its local status, upload-tracking entry
 * and background jobs in step with the result. upload marks the inspection as uploading, creates
 * its upload entry and, if the user is logged in, posts the inspection header with property and
 * signature data, then the checklist areas or defects, and finally the photos. Each stage returns
 * a boolean that gates the next one. A login, header or report failure goes through
 * handleUploadFailure, which sets Retry, marks the entry failed and schedules a retry job; full
 * success sets Completed and removes the entry. postInspectionDate and postInspectionState send
 * standalone updates, and postEvent delivers UploadEvents on the main thread.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.api.event.UploadEvent;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.database.ItemUploadContract;
import com.zenvenia.redrabbit.database.ItemUploadDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Property;
import com.zenvenia.redrabbit.utils.InspectionUploadHelper;
import com.zenvenia.redrabbit.utils.UserUtils;
import com.zenvenia.redrabbit.workers.WorkerHelper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import static com.zenvenia.redrabbit.utils.TypeConversionUtils.stringToRequestBody;

public class InspectionApiService extends ApiService {

    private Handler handler = new Handler(Looper.getMainLooper());
    private InspectionDataSource inspectionDataSource;
    private ItemUploadDataSource itemUploadDataSource;
    /**
     * Set by upload and read by every private stage, so the stages must not run before upload
     * assigns it and one instance handles one inspection at a time.
     */
    private Inspection inspection;
    /**
     * Assigned in upload together with uploadHelper; syncInspectionState and handleUploadFailure
     * both depend on them.
     */
    private UploadContract uploadContract;
    private InspectionUploadHelper uploadHelper;

    public InspectionApiService(Context context) {
        super(context);
        this.inspectionDataSource = new InspectionDataSource(context);
        this.itemUploadDataSource = new ItemUploadDataSource(context);
    }

    private boolean uploadInspectionData() {

        SignatureUploadBuilder signatureUploadBuilder = new SignatureUploadBuilder(context, inspection);

        inspectionDataSource.open();
        // When no property is found, every property field is built from null and the
        // created-on-app flag is sent as false.
        Property property = inspectionDataSource.getProperty(inspection.getPropertyUUID());

        Call<ResponseBody> postInspection = inspectionService.postInspection(
                stringToRequestBody(inspection.getInspectionUUID()),
                stringToRequestBody(inspection.getInspectorUUID()),
                stringToRequestBody(inspection.getPropertyUUID()),
                stringToRequestBody(inspection.getPropertyReference()),
                inspection.getInspectionDate(),
                property != null && property.isCreatedOnApp(),
                stringToRequestBody(property == null ? null : property.getAddressLine1()),
                stringToRequestBody(property == null ? null : property.getAddressLine2()),
                stringToRequestBody(property == null ? null : property.getAddressLine3()),
                stringToRequestBody(property == null ? null : property.getAddressCity()),
                stringToRequestBody(property == null ? null : property.getAddressProvince()),
                stringToRequestBody(property == null ? null : property.getAddressCountry()),
                stringToRequestBody(property == null ? null : property.getAddressPostalCode()),
                stringToRequestBody(property == null ? null : property.getLandlordFirstName()),
                stringToRequestBody(property == null ? null : property.getLandlordLastName()),
                stringToRequestBody(property == null ? null : property.getLandlordEmail()),
                stringToRequestBody(property == null ? null : property.getLandlordMobile()),
                inspection.getTenantId(),
                stringToRequestBody(inspection.getTenantFirstName()),
                stringToRequestBody(inspection.getTenantLastName()),
                stringToRequestBody(inspection.getTenantEmail()),
                stringToRequestBody(inspection.getTenantMobile()),
                stringToRequestBody(inspection.getComments()),
                stringToRequestBody(inspection.getType()),
                signatureUploadBuilder.getSignatureUUIDs(),
                signatureUploadBuilder.getSignatoryGroups(),
                signatureUploadBuilder.getSignatoryNames(),
                signatureUploadBuilder.getSignedOnTimes(),
                signatureUploadBuilder.getSignatureParts()
        );

        try {
            Response<ResponseBody> postInspectionResponse = postInspection.execute();

            // Only an exact 200 counts, so another successful code such as 201 or 204 goes to
            // handleUploadFailure; on success the report kind chooses the checklist or defect
            // path.
            if (postInspectionResponse.isSuccessful() && postInspectionResponse.code() == 200) {
                return inspection.isChecklistReport() ?
                        uploadChecklistInspection() : uploadDefectInspection();
            } else {
                handleUploadFailure();
            }

        } catch (IOException e) {
            e.printStackTrace();
            handleUploadFailure();
        }

        return false;
    }

    //Remove inspection upload entry if its complete, update it if it failed
    private void syncInspectionState() {

        //Persist the current inspection state
        inspectionDataSource.open();
        // Saved before the upload entry changes so the stored status matches the entry.
        inspectionDataSource.update(inspection);

        // Completed removes the upload entry and Retry marks it failed; any other status leaves
        // the entry untouched, and only these two statuses reset the inspection's stored
        // status-sync record below.
        if (inspection.isStatus("Completed")) {
            uploadHelper.removeInspectionUploadEntry(inspection.getInspectionUUID());
        } else if (inspection.isStatus("Retry")) {
            uploadHelper.updateInspectionUploadEntry(uploadContract, ItemUploadContract.STATUS_FAILED);
        }

        if (inspection.isStatus("Retry", "Completed")) {
            /*Reset the last sync status on data source for this inspection*/
            inspectionDataSource.open();
            inspectionDataSource.resetInspectionSyncStatus(inspection.getInspectionUUID());
        }

    }

    private boolean uploadChecklistInspection() {

        ChecklistAreaApiService checklistAreaApiService = new ChecklistAreaApiService(context);

        // Only a true result moves on to the photo stage in completeUpload.
        boolean inspectionSynced = checklistAreaApiService.syncInspection(inspection);

        if (inspectionSynced) {
            return completeUpload();
        } else {
            handleUploadFailure();
        }

        return false;
    }

    private boolean uploadDefectInspection() {

        DefectApiService defectApiService = new DefectApiService(context);
        boolean uploadDefectsSuccessful = defectApiService.uploadDefects(inspection);

        if (uploadDefectsSuccessful) {
            return completeUpload();
        } else {
            handleUploadFailure();
        }

        return false;
    }

    //Stop upload, update upload status and post error event. Another upload will be handled by the scheduled inspection retry job
    private void handleUploadFailure() {
        // Status must be Retry before syncInspectionState and postEvent read it; because the event
        // is final, postEvent also schedules a state-update worker carrying Retry.
        inspection.setStatus("Retry");
        syncInspectionState(); //Persist the retry state for this inspection

        postEvent(new UploadEvent(inspection, context.getString(R.string.message_error_uploading_inspection), "Failed", "Inspection"));
        uploadHelper.updateInspectionUploadEntry(uploadContract, ItemUploadContract.STATUS_FAILED);//Update upload retry entry

        // upload later removes stale jobs for this UUID when the entry shows earlier retries.
        WorkerHelper.scheduleInspectionRetryJob(inspection.getInspectionUUID());
    }

    private boolean completeUpload() {

        // Photos are the last stage; the inspection becomes Completed with a new syncedOn only
        // when the image sync returns true. A photo failure sets Retry and posts a failure but,
        // unlike handleUploadFailure, schedules no retry job here.
        boolean uploadCompleted = (new PhotoUploader(context)).syncImages(inspection);

        if (uploadCompleted) {
            inspection.setStatus("Completed");
            inspection.setSyncedOn(System.currentTimeMillis());

            syncInspectionState();
            postEvent(new UploadEvent(inspection, "Inspection upload completed", "Completed", "Inspection"));

        } else {
            inspection.setStatus("Retry");
            syncInspectionState();
            postEvent(new UploadEvent(inspection, context.getString(R.string.message_error_uploading_inspection), "Failed", "Inspection"));
        }

        // Passed back through uploadChecklistInspection or uploadDefectInspection to upload as its
        // overall result.
        return uploadCompleted;
    }

    //Post inspection date update
    public boolean postInspectionDate(Inspection inspection) {

        // A null inspection means nothing to send, which counts as success.
        if (inspection == null) {
            return true;
        }

        Call<ResponseBody> postInspectionUpdate = inspectionService.postInspectionDateUpdate(inspectorUUID, inspection.getInspectionUUID(), inspection.getInspectionDate());

        try {
            Response<ResponseBody> postInspectionUpdateResponse = postInspectionUpdate.execute();
            // Only a successful response clears dateChangedOn and persists it; an error response
            // or IOException returns false and leaves the stored date change in place.
            if (postInspectionUpdateResponse.isSuccessful()) {
                //Reset sync status
                inspection.setDateChangedOn(0L);

                //Update inspection status on data source
                inspectionDataSource.open();
                inspectionDataSource.update(inspection);

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    //Post inspection status update
    public boolean postInspectionState(Inspection inspection) {

        String uploadState = "In Progress"; //Default state for inspections that are neither completed nor retrying

        // Status is compared case-insensitively: "completed" maps to Completed, "RETRY" maps to
        // Failed, and anything else, such as UploadingInspection, is sent as In Progress.
        if ("Completed".equalsIgnoreCase(inspection.getStatus())) {
            uploadState = "Completed";
        } else if ("Retry".equalsIgnoreCase(inspection.getStatus())) {
            uploadState = "Failed";
        }

        Call<ResponseBody> postInspectionUpdate = inspectionService.postInspectionStatusUpdate(inspectorUUID, inspection.getInspectionUUID(), uploadState);

        try {
            Response<ResponseBody> postInspectionUpdateResponse = postInspectionUpdate.execute();
            if (postInspectionUpdateResponse.isSuccessful()) {

                //Update last sync time for inspection status
                inspectionDataSource.open();
                // The local status-sync record changes only after the server accepts the state; a
                // failure returns false and leaves it untouched.
                inspectionDataSource.updateInspectionSyncStatus(inspection.getInspectionUUID());

                //If it was not able to upload a retry job must be scheduled
                if ("Retry".equalsIgnoreCase(inspection.getStatus())) {
                    // A retry job is scheduled only once the server has accepted the Failed state.
                    WorkerHelper.scheduleInspectionRetryJob(inspection.getInspectionUUID());
                }

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /*Upload all inspection data i.e inspection start, checklist or defect report, images and inspection end*/
    public boolean upload(Inspection inspection) {

        this.inspection = inspection;

        //Inspection data must be marked as being uploaded
        if (!inspection.isStatus("UploadingInspection")) {
            // Persisted before any network call so the stored record shows the upload has started.
            inspection.setStatus("UploadingInspection");
            inspectionDataSource.open();
            inspectionDataSource.update(inspection);
        }

        uploadHelper = new InspectionUploadHelper(context);
        uploadContract = uploadHelper.createInspectionUploadEntry(inspection.getInspectionUUID());

        // A non-zero retry count means the entry survives from an earlier attempt, so that
        // inspection's queued jobs are removed before this attempt runs.
        if (uploadContract.getNumberOfRetries() != 0) {
            //Remove stale jobs for this inspection
            WorkerHelper.removeInspectionJobs(inspection.getInspectionUUID());
        }

        postEvent(new UploadEvent(inspection, "Uploading", "InProgress", "Inspection"));

        // Without a logged-in user nothing is sent: the inspection goes to Retry with a scheduled
        // retry job and false is returned.
        if (UserUtils.isLoggedIn(context)) {
            //Start upload sequence
            return uploadInspectionData();
        }

        handleUploadFailure();
        return false;
    }

    private void postEvent(final UploadEvent event) {

        //Check if the post is final or not and schedule a post task on the worker manager
        if (!event.isStatus("InProgress")) {
            // Any event other than InProgress schedules a worker carrying the inspection's current
            // status for a later state update.
            WorkerHelper.scheduleInspectionStateUpdateWorker(inspectorUUID, event.getInspection().getInspectionUUID(), event.getInspection().getStatus());
        }

        if (event.isStatus("InProgress")) {
            //Open a connection to db and check if upload entry is available
            itemUploadDataSource.open();
            // InProgress events get the stored upload entry for this inspection attached before
            // they are posted.
            UploadContract uploadContract = this.itemUploadDataSource.getExistingUpload(event.getInspection().getInspectionUUID());
            event.setUploadContract(uploadContract);
        }

        // The handler is bound to the main looper when the service is constructed, so listeners
        // receive events on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(event);
            }
        });
    }

}
