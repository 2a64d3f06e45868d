/*
 * Posts the state of one inspection to the server, but only when the job's "InspectorUUID" input
 * matches, ignoring case, the inspector currently stored by UserUtils. A missing or different
 * inspector fails the work without retry, so a job queued for another inspector does nothing.
 * Inspections that are no longer stored, or that already have a positive status-synced time,
 * succeed without any call.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvenia.redrabbit.api.InspectionApiService;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

public class InspectionStatusSyncWorker extends Worker {

    public static final String TAG = LogUtils.makeLogTag("DataSyncJobService");

    public InspectionStatusSyncWorker(@NonNull Context context,
                                      @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public Result doWork() {
        LogUtils.LOGI(TAG, "Upload status update job started");
        Data inputData = getInputData();
        String inspectorUUID = inputData.getString("InspectorUUID");
        if (inspectorUUID != null && inspectorUUID.equalsIgnoreCase(UserUtils.getInspectorUuid(getApplicationContext()))) {
            InspectionDataSource inspectionDataSource = new InspectionDataSource(getApplicationContext());
            inspectionDataSource.open();
            Inspection inspection = inspectionDataSource.getInspection(inputData.getString("Inspection"));
            if (inspection != null && inspection.getInspectionStatusSyncedOn() <= 0) {
                InspectionApiService inspectionApiService = new InspectionApiService(getApplicationContext());
                // The result of the post is not checked, so this work succeeds whether or not the
                // server accepted the state.
                inspectionApiService.postInspectionState(inspection);
            }
        } else {
            return Result.failure();
        }

        return Result.success();
    }
}
