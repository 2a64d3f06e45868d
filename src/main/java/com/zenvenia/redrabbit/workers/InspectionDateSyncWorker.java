/*
 * Sends the stored date of one inspection, named by the input key "Inspection", to the server. The
 * job asks WorkManager to retry when the post reports false, and WorkerHelper enqueues it with
 * exponential backoff starting at 20 minutes.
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

public class InspectionDateSyncWorker extends Worker {

    public InspectionDateSyncWorker(@NonNull Context context,
                                    @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public Result doWork() {
        Data inputData = getInputData();
        String inspectionUUID = inputData.getString("Inspection");
        InspectionDataSource db = new InspectionDataSource(getApplicationContext());
        db.open();
        Inspection inspection = db.getInspection(inspectionUUID);
        // An inspection that no longer exists locally has nothing to send, so the work succeeds
        // instead of retrying without end.
        if (inspection == null) {
            return Result.success();
        }

        return new InspectionApiService(getApplicationContext()).postInspectionDate(inspection) ? Result.success() : Result.retry();
    }
}
