/*
 * Background service that fetches checklist default sets changed since the last recorded sync and
 * applies them to the local database. onHandleIntent builds the main-thread handler and the data
 * source before downloading, because every path ends with a DownloadEvent posted through that
 * handler to the app bus.
 */
package com.zenvenia.redrabbit.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.event.DownloadEvent;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadChecklistDefaults extends IntentService {
    private Handler handler;
    private ChecklistDataSource checklistDataSource;

    public DownloadChecklistDefaults() {
        super("DownloadChecklistDefaults");
    }

    private void downloadDefaults() {
        // The stored time lets the server return only the changes since the previous successful
        // download.
        long lastSync = UserUtils.getLastDefaultSyncOn(this);
        String uuid = UserUtils.getInspectorUuid(this);

        final InspectionsService inspectionsService = ((InspectionApp) getApplication()).getInspectionService();
        final Call<List<DefaultChecklistSet>> call = inspectionsService
                .getDefaultChecklistSets(uuid, lastSync);

        try {
            Response<List<DefaultChecklistSet>> response = call.execute();
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    saveDefaults(response.body());
                } else {
                    DownloadEvent event = new DownloadEvent("No new defaults sets to download.", "No Data", "ChecklistDefaults");
                    postEvent(event);
                }

                // Recorded after any successful response, including one with no body, so the next
                // request starts from this moment.
                UserUtils.setLastDefaultsSync(this, System.currentTimeMillis());
            } else {
                // A rejected response and a network error post the same Failed event and leave the
                // last sync time unchanged.
                DownloadEvent event = new DownloadEvent("Unable to download defaults. Please try again.", "Failed", "ChecklistDefaults");
                postEvent(event);
            }
        } catch (IOException e) {
            e.printStackTrace();
            DownloadEvent event = new DownloadEvent("Unable to download defaults. Please try again.", "Failed", "ChecklistDefaults");
            postEvent(event);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handler = new Handler(Looper.getMainLooper());
        checklistDataSource = new ChecklistDataSource(DownloadChecklistDefaults.this);
        downloadDefaults();
    }

    private void saveDefaults(List<DefaultChecklistSet> defaultChecklistSets) {
        for (DefaultChecklistSet defaultChecklistSet : defaultChecklistSets) {
            // Sets without a name are skipped; deleted sets are removed by UUID and the rest are
            // added.
            if (defaultChecklistSet.getName() != null && !defaultChecklistSet.getName().isEmpty()) {
                if (defaultChecklistSet.isDeleted()) {
                    checklistDataSource.open();
                    checklistDataSource.deleteDefaultChecklistSet(defaultChecklistSet.getUuid());
                } else {
                    checklistDataSource.open();
                    checklistDataSource.addDefaultChecklistSet(defaultChecklistSet);
                }
            }
        }

        // Posted after the loop even when the list is empty or every set was skipped.
        DownloadEvent event = new DownloadEvent("Checklist defaults synced successfully!", "Success", "ChecklistDefaults");
        postEvent(event);
    }

    private void postEvent(final DownloadEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(event);
            }
        });
    }
}
