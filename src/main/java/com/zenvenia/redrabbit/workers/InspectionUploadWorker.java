/*
 * Uploads one inspection, named by the "Inspection" input key, through InspectionApiService and
 * asks WorkManager for a retry when upload returns false. WorkerHelper enqueues it both as a
 * normal upload and as a retry that needs an unmetered network, each with its own backoff.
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

public class InspectionUploadWorker extends Worker {

    public InspectionUploadWorker(@NonNull Context context,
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
        // A missing inspection means there is nothing to upload, so the job ends as successful.
        if (inspection != null) {
            boolean status = new InspectionApiService(getApplicationContext()).upload(inspection);
            if (!status) return Result.retry();
        }

        return Result.success();
    }
}
