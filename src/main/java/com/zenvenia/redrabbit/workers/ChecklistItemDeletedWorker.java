/*
 * Background job that reads an item UUID from the input key "ChecklistItem", finds that checklist
 * item in the local store and posts its deletion to the server through the item API service.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvenia.redrabbit.api.ChecklistItemApiService;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.model.ChecklistItem;

public class ChecklistItemDeletedWorker extends Worker {

    public ChecklistItemDeletedWorker(@NonNull Context context,
                                      @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public Result doWork() {
        try {
            Data inputData = getInputData();
            String itemUUID = inputData.getString("ChecklistItem");
            ChecklistDataSource db = new ChecklistDataSource(getApplicationContext());
            db.open();
            ChecklistItem item = db.findItem(itemUUID);
            // An item that is no longer in the local store is skipped, and the job still counts as
            // successful.
            if (item != null) {
                ChecklistItemApiService apiService = new ChecklistItemApiService(getApplicationContext());
                apiService.postDeletedChecklistItem(item);
            }

            return Result.success();

        } catch (Exception ex) {
            // Failure rather than retry means an exception from the database or network call ends
            // this work for good.
            return Result.failure();
        }
    }
}
