/*
 * Uploads an inspection's checklist areas and then the checklist items of each area not deleted,
 * keeping local records and an upload progress entry in step. syncInspection drives the run: it
 * creates the upload entry, loads the areas waiting to sync and posts each with a blocking call.
 * Accepted areas are marked synced locally and handed to ChecklistItemApiService. A progress
 * update and an InProgress event follow only when an area's items succeed, and events reach the
 * app bus on the main thread.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.api.event.UploadEvent;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.ItemUploadDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.InspectionUploadHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ChecklistAreaApiService extends ApiService {
    private Handler handler = new Handler(Looper.getMainLooper());
    private UploadContract uploadContract;
    private InspectionUploadHelper uploadHelper;
    private ItemUploadDataSource itemUploadDataSource;
    private ChecklistDataSource checklistDataSource;

    public ChecklistAreaApiService(Context context) {
        super(context);
        checklistDataSource = new ChecklistDataSource(context);
    }

    /**
     * Runs synchronously, so callers must be off the main thread; a rejected response is returned
     * rather than thrown.
     */
    private Response<ResponseBody> postInspectionArea(Area area, String propertyUUID, String propertyReference) throws IOException {
        return inspectionService.postInspectionArea(
                inspectorUUID,
                propertyUUID,
                propertyReference,
                area.getUuid(),
                area.getInspectionUUID(),
                area.getName(),
                area.getSequenceNumber(),
                area.getChecklistItemCount(),
                area.getCreatedOn(),
                area.getDeleteFlag()
        ).execute();
    }

    private void saveArea(Area area) {
        checklistDataSource.open();
        checklistDataSource.updateArea(area);
    }

    private boolean syncChecklistItems(Area area) {
        ChecklistItemApiService apiService = new ChecklistItemApiService(context);
        return apiService.syncItems(area);
    }

    public void postDeletedChecklistArea(Area area) throws IOException {
        // Posts the area without property UUID or reference and drops it locally only when the
        // server accepts it; network errors reach the caller.
        Response<ResponseBody> response = postInspectionArea(area, null, null);
        if (response.isSuccessful()) {
            removeArea(area);
        }
    }

    private void removeArea(Area area) {
        ChecklistDataSource dataSource = new ChecklistDataSource(context);
        dataSource.open();
        dataSource.removeArea(area.getUuid(), System.currentTimeMillis());
    }

    /**
     * Sets the fields that reportProgress and postUploadEvent use, so it must run before either of
     * them. Returns true when no areas are waiting to sync.
     */
    boolean syncInspection(Inspection inspection) {
        uploadHelper = new InspectionUploadHelper(context);
        itemUploadDataSource = new ItemUploadDataSource(context);
        uploadContract = uploadHelper.createInspectionUploadEntry(inspection.getInspectionUUID());

        List<Area> areas;
        checklistDataSource.open();
        areas = checklistDataSource.getAreasToSync(inspection.getInspectionUUID());

        boolean areasSynced = true;
        for (Area area : areas) {
            boolean success = false;
            try {
                Response<ResponseBody> response = postInspectionArea(
                        area,
                        inspection.getPropertyUUID(),
                        inspection.getPropertyReference()
                );

                if (response.isSuccessful()) {
                    success = true;
                    area.setSynced();
                    saveArea(area);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed area stops the loop and leaves later areas for another run, while failed
            // items below only clear the flag and go on to the next area.
            if (!success) {
                areasSynced = false;
                break;
            }

            if (area.getDeletedOn() <= 0) {
                if (!syncChecklistItems(area)) {
                    areasSynced = false;
                } else {
                    reportProgress();
                    UploadEvent uploadEvent = new UploadEvent(inspection, "Uploading", "InProgress", "Inspection");
                    postUploadEvent(uploadEvent);
                }
            }
        }

        return areasSynced;
    }

    private void reportProgress() {
        uploadContract.setLastUploadProgressTime(System.currentTimeMillis());
        uploadHelper.updateUploadContract(uploadContract);
    }

    private void postUploadEvent(final UploadEvent uploadEvent) {
        // InProgress events carry the latest stored upload entry, read after reportProgress has
        // saved the new progress time.
        if (uploadEvent.isStatus("InProgress")) {
            itemUploadDataSource.open();
            uploadEvent.setUploadContract(itemUploadDataSource.getExistingUpload(uploadEvent.getInspection().getInspectionUUID()));
        }

        // Posted through a main-looper handler, so bus subscribers receive the event on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(uploadEvent);
            }
        });
    }
}
