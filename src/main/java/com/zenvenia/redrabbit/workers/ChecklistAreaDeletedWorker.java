/*
 * Background job that takes an area UUID from the input key "Area", looks up that area in the
 * local checklist store and reports its deletion to the server through the area API service. If
 * the area is missing, the job succeeds without sending anything.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvenia.redrabbit.api.ChecklistAreaApiService;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.model.Area;

public class ChecklistAreaDeletedWorker extends Worker {
    public ChecklistAreaDeletedWorker(@NonNull Context context,
                                      @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public Result doWork() {

        try {
            Data inputData = getInputData();
            String areaUUID = inputData.getString("Area");
            ChecklistDataSource db = new ChecklistDataSource(getApplicationContext());
            db.open();
            Area area = db.findArea(areaUUID);
            if (area != null) {
                ChecklistAreaApiService apiService = new ChecklistAreaApiService(getApplicationContext());
                apiService.postDeletedChecklistArea(area);
            }

            return Result.success();

        } catch (Exception ex) {
            // Any exception from the lookup or the API call ends the work as failed rather than
            // retried, so WorkManager drops it.
            return Result.failure();
        }
    }
}
