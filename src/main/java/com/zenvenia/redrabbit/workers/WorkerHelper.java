/*
 * Builds the WorkManager requests for the inspection workers and enqueues them on the default
 * WorkManager instance. Inspection jobs carry the inspection UUID under the "Inspection" input
 * key. Several of them also use unique names built from that UUID, so a new request either
 * replaces or yields to one already queued for the same inspection. scheduleJobs sets up the
 * periodic housekeeping run.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zenvenia.redrabbit.model.Inspection;

import java.util.concurrent.TimeUnit;

public class WorkerHelper {

    private static void schedulePeriodicStateWorker() {
        // Runs InspectionStateWorker every six hours, only while the battery is not low. REPLACE
        // under the fixed name "UPLOAD_STATE_MANAGER" means each call swaps out the previous
        // schedule rather than adding a second one.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(InspectionStateWorker.class, 6, TimeUnit.HOURS);
        builder.addTag("zone.redrabbit.inspections-upload-state-job");
        builder.setConstraints(new Constraints.Builder().setRequiresBatteryNotLow(true).build());
        PeriodicWorkRequest periodicWorkRequest = builder.build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("UPLOAD_STATE_MANAGER",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest);
    }

    public static void removeInspectionJobs(String inspectionUUID) {
        // Cancels every queued or running request that carries the tag "inspection-upload-"
        // followed by the UUID.
        WorkManager.getInstance().cancelAllWorkByTag("inspection-upload-" + inspectionUUID);
    }

    public static void scheduleImmediateInspectionsStateWorker() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(InspectionStateWorker.class)
                .addTag("zone.redrabbit.inspection-upload-state-job-once").build();
        // A plain enqueue without a unique name, so repeated calls can queue several housekeeping
        // runs at the same time.
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    public static void scheduleInspectionDateSyncWorker(Inspection inspection) {
        Data data = new Data.Builder().putString("Inspection", inspection.getInspectionUUID()).build();
        OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(InspectionDateSyncWorker.class)
                .addTag("zone.redrabbit.inspection-date-sync-" + inspection.getInspectionUUID())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        // REPLACE cancels a pending date sync for the same inspection, so only the latest request
        // runs. On retry the delay starts at 20 minutes and doubles, for example 20, 40, 80.
        WorkManager.getInstance().enqueueUniqueWork("inspection-date-sync-" + inspection.getInspectionUUID(),
                ExistingWorkPolicy.REPLACE, oneTimeRequest);
    }

    public static void scheduleInspectionRetryJob(String inspectionUUID) {
        Data data = new Data.Builder().
                putString("Inspection", inspectionUUID).build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(InspectionUploadWorker.class)
                .addTag("zone.redrabbit.inspection-upload-" + inspectionUUID)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        // Shares its unique name with scheduleInspectionUpload, and KEEP leaves any pending upload
        // for this inspection in place, so this retry is queued only when none exists. It waits
        // for an unmetered network and a battery that is not low, and backs off from 3 minutes.
        WorkManager.getInstance().enqueueUniqueWork("inspection-upload-" + inspectionUUID,
                ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
    }

    public static void scheduleInspectionStateUpdateWorker(String inspectorUUID, String inspectionUUID, String status) {
        Data data = new Data.Builder()
                .putString("InspectorUUID", inspectorUUID)
                .putString("Inspection", inspectionUUID)
                .putString("Status", status)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(InspectionStatusSyncWorker.class)
                .addTag("zone.redrabbit.inspection-state-update-" + inspectionUUID)
                .setInputData(data)
                .build();
        // Enqueued without a unique name, so each call adds its own status sync, even for the same
        // inspection.
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);

    }

    public static void scheduleInspectionUpload(Inspection inspection) {
        Data data = new Data.Builder().
                putString("Inspection", inspection.getInspectionUUID()).build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(InspectionUploadWorker.class)
                .addTag("zone.redrabbit.inspection-upload-" + inspection.getInspectionUUID())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        // REPLACE cancels a queued or retrying upload under the same name, including one from
        // scheduleInspectionRetryJob. The new one runs with no network constraint and a 30-minute
        // initial backoff.
        WorkManager.getInstance().enqueueUniqueWork("inspection-upload-" + inspection.getInspectionUUID(),
                ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    public static void scheduleJobs(Context context) {
        schedulePeriodicStateWorker();
    }
}
