/*
 * Downloads an inspector's inspections from the API and stores them in the local database, posting
 * DownloadEvents to the app bus as it goes. onHandleIntent creates a main-thread Handler and then
 * calls fetchInspections, which requests inspections changed since the stored sync time, commits
 * each header through commitInspections and records its UUID. syncAllocatedInspections then walks
 * the inspector's allocated inspections from the database and, for each one that is stale or was
 * just committed, downloads the full record and hands it to processInspection. processInspection
 * writes either checklist areas, items and photos or defects and images, then marks the inspection
 * confirmed and synced.
 */
package com.zenvenia.redrabbit.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.DownloadEvent;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class DownloadInspectionsService extends IntentService {

    private static final String logTag = LogUtils.makeLogTag("DLInspection");
    /**
     * Filled by commitInspections in this service instance and read by syncAllocatedInspections to
     * force a full download even for inspections synced within the last day.
     */
    private List<String> committedInspectionUuids = new ArrayList<>();
    /**
     * Created on the main looper in onHandleIntent before any other work, so postEvent can deliver
     * bus events on the main thread; posting before it exists would throw a NullPointerException.
     */
    public Handler handler;

    public DownloadInspectionsService() {
        super("DownloadInspections");
    }

    private void fetchInspections() {
        String inspectorUuid = UserUtils.getInspectorUuid(this);

        //Get last inspection sync time
        long fetchInspectionsSince = UserUtils.getLastInspectionsSyncOn(this);

        // The call runs synchronously through execute below, which works here because
        // onHandleIntent runs on the IntentService worker thread.
        Call<List<Inspection>> call = ((InspectionApp) getApplication())
                .getInspectionService().getInspections(inspectorUuid, fetchInspectionsSince);

        try {
            Response<List<Inspection>> response = call.execute();

            if (response.isSuccessful()) {

                List<Inspection> inspectionList = response.body();

                if (inspectionList != null) {
                    commitInspections(inspectionList);
                    // The sync time only advances after a non-null list has been committed, so an
                    // empty body, a failed response or an IOException leaves the next request
                    // covering the same window.
                    UserUtils.setLastInspectionSyncOn(this, System.currentTimeMillis());
                } else {
                    postEvent(new DownloadEvent(getString(R.string.no_inspections_found), "No Data", "Inspection"));
                }

                // Runs for any successful response, even one without a body, so allocated
                // inspections already stored are still refreshed; an unsuccessful response or an
                // IOException skips it.
                syncAllocatedInspections();

            } else {
                postEvent(new DownloadEvent(getString(R.string.no_inspections_found), "No Data", "Inspection"));
            }

        } catch (IOException e) {
            e.printStackTrace();
            postEvent(new DownloadEvent(getString(R.string.message_error_downloading_inspections), "Failed", "Inspection"));
        }
    }

    private void syncAllocatedInspections() {

        // 86400000 ms is 24 × 60 × 60 × 1000, so this is exactly one day before now.
        long dayAgo = System.currentTimeMillis() - 86400000L;

        InspectionDataSource inspectionDataSource = new InspectionDataSource(this);
        inspectionDataSource.open();

        String inspectorUuid = UserUtils.getInspectorUuid(this);
        List<Inspection> allocatedInspections = inspectionDataSource.getAllocatedInspections(inspectorUuid);

        for (Inspection inspection : allocatedInspections) {

            //Skip inspections synced within the last day that were not just committed
            if (inspection.getSyncedOn() >= dayAgo && !committedInspectionUuids.contains(inspection.getInspectionUUID())) {
                continue;
            }

            // Example: an inspection with syncedOn two hours ago is skipped unless its UUID was
            // just committed, while one synced two days ago, or with syncedOn 0, fails the first
            // test and is downloaded.
            downloadInspection(inspection);
        }

        // Posted once after the loop however many single downloads failed, so listeners can see
        // per-inspection failure events followed by this completion.
        postEvent(new DownloadEvent("Download Completed", "Success", "Inspection"));
    }

    private void processInspection(Inspection inspection) {

        // When insertFromDownload returns null, no child rows are written and the incoming
        // inspection is reported as a success as received, without the integrity and sync stamps.
        Inspection syncedInspection = insertInspection(inspection);

        if (syncedInspection == null) {
            postEvent(new DownloadEvent(inspection, "Success", "Inspection"));
            return;
        }

        // Checklist reports carry areas with nested items and photos; other reports carry flat
        // defect and image lists.
        if (inspection.isChecklistReport()) {
            saveAreas(inspection.getChecklistAreas());
        } else {
            saveDefects(inspection.getDefectList());
            saveImages(inspection.getImageList());
        }

        // Stamped only after the child rows are written; the update below persists all three
        // values.
        syncedInspection.setDataIntegrity(Inspection.INTEGRITY_CONFIRMED);
        syncedInspection.setSyncedOn(System.currentTimeMillis());
        syncedInspection.setInspectionStatusSyncedOn(System.currentTimeMillis());

        InspectionDataSource dataSource = new InspectionDataSource(this);
        dataSource.open();
        dataSource.update(syncedInspection);

        postEvent(new DownloadEvent(syncedInspection, "Success", "Inspection"));
    }

    private void saveImages(List<Image> images) {

        ImageDataSource imageDataSource = new ImageDataSource(this);

        for (Image image : images) {
            // The data source is opened on each pass, before each write.
            imageDataSource.open();

            // Deleted images are soft-deleted locally and are neither inserted nor prefetched.
            if (image.isDeleted()) {
                imageDataSource.softDeleteImage(image);
                continue;
            }

            imageDataSource.insertFromDownload(image);

            //Prefetch the medium thumbnail
            Glide.with(this)
                    .load(image.getMediumThumbnailUrl())
                    .downloadOnly(300, 300);
        }

    }

    /**
     * Inserts each inspection header without its children and records its UUID so
     * syncAllocatedInspections downloads it in full; the insert result is ignored, and only
     * archived or deleted inspections get an event here.
     */
    public void commitInspections(List<Inspection> inspections) {

        for (Inspection inspection : inspections) {
            insertInspection(inspection);
            committedInspectionUuids.add(inspection.getInspectionUUID());

            if (inspection.isArchived() || inspection.isDeleted()) {
                postEvent(new DownloadEvent(inspection, "Success", "Inspection"));
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOGI(logTag, "Handling download inspections service");

        handler = new Handler(Looper.getMainLooper());

        fetchInspections();
    }

    private void downloadInspection(Inspection inspection) {

        // The inspection's own syncedOn is sent as the third argument. An unsuccessful response or
        // an empty body ends this inspection without an event, only an IOException posts a
        // failure, and in either case the caller's loop moves on to the next inspection.
        Call<Inspection> call = ((InspectionApp) getApplication())
                .getInspectionService().getInspection(inspection.getInspectorUUID(), inspection.getInspectionUUID(), inspection.getSyncedOn());

        try {
            Response<Inspection> response = call.execute();

            if (response.isSuccessful()) {

                if (response.body() == null) {
                    return;
                }

                processInspection(response.body());
            }

        } catch (IOException e) {
            postEvent(new DownloadEvent(getString(R.string.message_error_downloading_inspections), "Failed", "Inspection"));
        }
    }

    private void saveDefects(List<Defect> defects) {
        LOGI(logTag, "Writing defects to db " + defects.size());
        DefectDataSource defectDataSource = new DefectDataSource(this);

        for (Defect defect : defects) {
            LOGI(logTag, defect.toString());
            // Opened on each pass, before each insert.
            defectDataSource.open();
            defectDataSource.insertFromDownload(defect);
        }
    }

    private Inspection insertInspection(Inspection inspection) {
        LOGI(logTag, inspection.toString());
        InspectionDataSource inspectionDataSource = new InspectionDataSource(this);
        inspectionDataSource.open();
        // Returns the stored inspection or null, which processInspection treats as nothing more to
        // write.
        return inspectionDataSource.insertFromDownload(inspection);
    }

    private void saveAreas(List<Area> areas) {

        LOGI(logTag, "Adding areas: " + areas.size());

        ChecklistDataSource checklistDataSource = new ChecklistDataSource(this);

        for (Area area : areas) {
            LOGI(logTag, "Adding area: " + area.getName());
            // Each area is marked synced before it is written.
            area.setSynced();

            checklistDataSource.open();
            checklistDataSource.addArea(area, null);

            // Items are saved only when the area carries a list; saveChecklistItems applies the
            // same rule to each item's photos.
            if (area.getChecklistItemList() != null) {
                saveChecklistItems(area.getChecklistItemList());
            }
        }
    }

    private void saveChecklistItems(List<ChecklistItem> checklistItems) {

        ChecklistDataSource checklistDataSource = new ChecklistDataSource(this);

        for (ChecklistItem checklistItem : checklistItems) {

            // Logs the item with its photo count, using 0 when the photo list is null.
            LOGI(logTag, checklistItem.getItem() + " " + (checklistItem.getPhotos() == null ? 0 : checklistItem.getPhotos().size()));

            checklistDataSource.open();
            checklistDataSource.addChecklistItemFromAPI(checklistItem);

            if (checklistItem.getPhotos() != null) {
                saveChecklistPhotos(checklistItem);
            }

        }

    }

    private void saveChecklistPhotos(ChecklistItem checklistItem) {

        ImageDataSource imageDataSource = new ImageDataSource(this);

        for (Image image : checklistItem.getPhotos()) {
            LOGI(logTag, "Adding photo " + image.getS3ObjectKey());
            // Copies the item's area UUID onto each photo before insert, linking the image to its
            // checklist area.
            image.setChecklistAreaUUID(checklistItem.getAreaUUID());
            imageDataSource.open();
            imageDataSource.insertFromDownload(image);
        }

    }

    private void postEvent(final DownloadEvent event) {
        // Wraps the bus post in a Runnable so the bus receives events on the main thread rather
        // than the service worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(event);
            }
        });
    }


}
