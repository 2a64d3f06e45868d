/*
 * doWork runs retryStuckUploads before syncInspections and reports success whatever either does,
 * so nothing inside is retried by WorkManager. The handler and inspectionDataSource fields are
 * assigned only at the start of retryStuckUploads, and resetInspection and postUpdateEvent depend
 * on them, so neither may run before it. Inspection update events go to the app-wide bus on the
 * main looper. Dates and statuses are synced only for the inspector returned by UserUtils.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.InspectionApiService;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.database.ItemUploadContract;
import com.zenvenia.redrabbit.database.ItemUploadDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.InspectionUploadHelper;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.util.List;

/**
 * Housekeeping run on a schedule or once. It resets uploads stuck while busy and reschedules one
 * upload. It then resends pending dates and statuses.
 */
public class InspectionStateWorker extends Worker {

    public static final String TAG = LogUtils.makeLogTag("InspectionJobService");
    /**
     * Created in retryStuckUploads so that bus events are posted on the main looper rather than on
     * this worker's background thread.
     */
    private Handler handler;
    /**
     * Shared by retryStuckUploads and resetInspection, and assigned in retryStuckUploads, so it is
     * null before that call.
     */
    private InspectionDataSource inspectionDataSource;

    public InspectionStateWorker(@NonNull Context context,
                                 @NonNull WorkerParameters params) {
        super(context, params);
    }

    private void retryStuckUploads() {
        handler = new Handler(Looper.getMainLooper());
        inspectionDataSource = new InspectionDataSource(getApplicationContext());
        ItemUploadDataSource db = new ItemUploadDataSource(getApplicationContext());
        db.open();
        List<UploadContract> uploadContracts = db.getUploadsToReset();
        String inspectionUUID = null;
        // A null or empty list skips the loop and leaves inspectionUUID null, so no retry is
        // scheduled.
        if (uploadContracts != null && uploadContracts.size() > 0) {
            long lastProgressTime = 0;
            for (UploadContract uploadContract : uploadContracts) {
                // An upload left busy has its inspection reset, and it is marked failed before
                // being saved.
                if (uploadContract.getUploadStatus() == ItemUploadContract.STATUS_BUSY) {
                    resetInspection(uploadContract.getInspectionUUID());
                    uploadContract.setUploadStatus(ItemUploadContract.STATUS_FAILED);
                    db.open();
                    db.updateUploadContract(uploadContract);
                }

                // Keep the upload with the oldest recorded progress time
                if (lastProgressTime == 0 || (uploadContract.getLastUploadProgressTime() > 0 && uploadContract.getLastUploadProgressTime() < lastProgressTime)) {
                    lastProgressTime = uploadContract.getLastUploadProgressTime();
                    inspectionUUID = uploadContract.getInspectionUUID();
                }
            }
        }

        // Only the one chosen inspection is rescheduled. The retry job uses KEEP, so an upload
        // already queued under the same unique name is left as it is.
        if (inspectionUUID != null) {
            inspectionDataSource.open();
            Inspection inspection = inspectionDataSource.getInspection(inspectionUUID);
            if (inspection != null) {
                WorkerHelper.scheduleInspectionRetryJob(inspection.getInspectionUUID());
            } else {
                // The inspection is gone locally, so its upload bookkeeping entry is removed
                // instead of scheduling an upload.
                InspectionUploadHelper inspectionUploadHelper = new InspectionUploadHelper(getApplicationContext());
                inspectionUploadHelper.removeInspectionUploadEntry(inspectionUUID);
            }
        }
    }

    private void syncInspections() {
        String userUUID = UserUtils.getInspectorUuid(getApplicationContext());
        InspectionDataSource db = new InspectionDataSource(getApplicationContext());
        db.open();
        //Upload Inspection Date
        List<Inspection> inspectionsToBeUpdated = db.getInspectionsToSyncDate(userUUID);
        // The boolean result of each date post is ignored here, and a new service is built for
        // each inspection.
        if (inspectionsToBeUpdated.size() > 0) {
            InspectionApiService apiService;
            for (Inspection i : inspectionsToBeUpdated) {
                apiService = new InspectionApiService(getApplicationContext());
                apiService.postInspectionDate(i);
            }
        }


        //Upload inspection status update
        List<Inspection> inspectionsToUpdate = db.getInspectionsToSyncStatus(userUUID);
        for (Inspection inspection : inspectionsToUpdate) {
            // Only inspections that isStatus matches against "Retry" or "Completed" have their
            // state posted; others the query returns are skipped.
            if (inspection.isStatus("Retry", "Completed")) {
                InspectionApiService inspectionApiService = new InspectionApiService(getApplicationContext());
                inspectionApiService.postInspectionState(inspection);
            }
        }
    }


    @Override
    @NonNull
    public Result doWork() {
        retryStuckUploads();
        syncInspections();
        // Success is returned regardless of the outcomes, so a periodic run just waits for its
        // next six-hour interval.
        return Result.success();
    }


    /**
     * Resets the status in the database and then reloads the row, so the posted event carries the
     * updated inspection; uses the field set in retryStuckUploads.
     */
    private void resetInspection(String inspectionUUID) {
        inspectionDataSource.open();
        inspectionDataSource.resetInspectionStatus(inspectionUUID);
        Inspection inspection = inspectionDataSource.getInspection(inspectionUUID);
        if (inspection != null) {
            InspectionUpdateEvent inspectionUpdateEvent = new InspectionUpdateEvent(inspection);
            postUpdateEvent(inspectionUpdateEvent);
        }
    }

    /**
     * Hands the event to the main looper so InspectionApp.bus receives it on the main thread;
     * handler must already be set.
     */
    private void postUpdateEvent(final InspectionUpdateEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(event);
            }
        });
    }
}
