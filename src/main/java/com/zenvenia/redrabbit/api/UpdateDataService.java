/*
 * Handles an intent that carries one parceled inspection. It fetches that inspection from the
 * portal with a blocking call. If the passed inspection has no UUID, it stores the result with
 * UUID updates; otherwise it hands the result to the inherited commitInspections. Each outcome
 * posts an UpdateProgressEvent to the app-wide bus on the main thread, and a network failure also
 * posts a bare status code. onHandleIntent creates the handler and data sources on each intent
 * before the private helpers run, and the helpers depend on that.
 */
package com.zenvenia.redrabbit.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.event.UpdateProgressEvent;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.database.SignatureDataSource;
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

/**
 * Service that fetches a single inspection from the portal and
 * updates the local DB with it, posting progress events on the bus.
 */
public class UpdateDataService extends DownloadInspectionsService {
    private static final String logTag = LogUtils.makeLogTag("UpdateInspectionData");

    /**
     * Assigned in onHandleIntent. Each helper calls open() before using one.
     */
    private InspectionDataSource inspectionDataSource;
    private DefectDataSource defectDataSource;
    private ImageDataSource imageDataSource;
    private SignatureDataSource signatureDataSource;


    /**
     * Progress codes: 23 for an update or for a portal reply with no inspection in it, and 24 for
     * any failure.
     */
    private void insertInspection(final Inspection inspection){
        LogUtils.LOGI(logTag, "Syncing inspection: " + inspection.getPropertyReference() + " with ID=" + inspection.getInspectionID());
        // Instantiate a Call<T> and have it ready for execution on the backend.
        Call<Inspection> call = ((InspectionApp) getApplication())
                .getInspectionService()
                .getInspection(UserUtils.getInspectorUuid(this), inspection.getInspectionUUID(), 0L);

        try {
            Response<Inspection> response = call.execute();
            // A reply that is not successful posts code 24 only as an event. The IOException
            // branch also posts the bare integer through postCode.
            if(null != response && response.isSuccessful()){
                if(null != response.body()) {
                    // The route depends on the local inspection's UUID, not the response's. A null
                    // UUID means the record is written with UUID rewriting; otherwise the
                    // inherited commit path saves it.
                    if(null == inspection.getInspectionUUID()){
                        storeInspection(response.body());
                    } else {
                        downloadInspection(response.body());
                    }
                    // Logged after the store has finished, so a failure while storing skips this
                    // line.
                    LogUtils.LOGI(logTag, "Received inspection response to update: " + response.body().toString());
                } else {
                    // This uses code 23, the same code as a successful update, so only the message
                    // text tells listeners the two apart.
                    postProgress(new UpdateProgressEvent(23, "No inspection found on portal matching this one."));
                }
            }else {
                postProgress(new UpdateProgressEvent(24, "Unable to update inspection. Please try again."));
            }
        } catch (IOException e) {
            postProgress(new UpdateProgressEvent(24, "Unable to update inspection. Please try again."));
            postCode(24);
            e.printStackTrace();
        }
    }

    /**
     * commitInspections takes a list, so the single inspection is wrapped in a one-element list.
     */
    private void downloadInspection(Inspection inspection){
        List<Inspection> inspectionList = new ArrayList<>();
        inspectionList.add(inspection);
        commitInspections(inspectionList);
        postProgress(new UpdateProgressEvent(23, "Inspection Updated"));
    }

    /**
     * Lets the signature store update signature UUIDs from the portal's inspection. It runs last
     * in storeInspection, after defects and images.
     */
    private void processInspection(Inspection inspection){
        signatureDataSource.open();
        signatureDataSource.updateSignatureUUID(inspection);
    }

    /**
     * Order: insert the inspection, update each listed defect by UUID, update all defect UUIDs for
     * the inspection, do the same for images, then signatures, then post progress. Each data
     * source is opened again before each use.
     */
    private void storeInspection(Inspection inspection){
        inspectionDataSource.open();
        inspectionDataSource.insertInspectionWithUUIDUpdate(inspection);
        // A null or empty defect list skips only the loop. updateDefectUUIDs still runs for the
        // inspection.
        if(null != inspection.getDefectList() && 0 < inspection.getDefectList().size()) {
            for (Defect defect : inspection.getDefectList()) {
                defectDataSource.open();
                defectDataSource.updateWithUUID(defect);
            }
        }
        updateDefectUUIDs(inspection);
        // Same guard for images: with no images, updateImageUUIDs still runs afterwards.
        if(null != inspection.getImageList() && 0 < inspection.getImageList().size()) {
            for (Image image : inspection.getImageList()) {
                imageDataSource.open();
                imageDataSource.updateImageWithUUID(image);
            }
        }
        updateImageUUIDs(inspection);

        processInspection(inspection);
        postProgress(new UpdateProgressEvent(23, "Inspection Updated"));
    }

    private void updateDefectUUIDs(Inspection inspection){
        defectDataSource.open();
        defectDataSource.updateUUIDs(inspection);
    }

    private void updateImageUUIDs(Inspection inspection) {
        imageDataSource.open();
        imageDataSource.updateUUIDs(inspection);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.LOGI(logTag, "Handling update data service");
        // Bound to the main looper, so bus posts from this worker run on the main thread.
        // postProgress and postCode need it set before any helper runs.
        handler = new Handler(Looper.getMainLooper());
        inspectionDataSource = new InspectionDataSource(this);
        defectDataSource = new DefectDataSource(this);
        imageDataSource = new ImageDataSource(this);
        signatureDataSource = new SignatureDataSource(this);
        // An intent without the extra does nothing and posts no event to the bus.
        if (intent.getParcelableExtra("InspectionBundle") != null){
            Inspection inspection = intent.getParcelableExtra("InspectionBundle");
            LogUtils.LOGI(logTag, "Request to update inspection " + inspection.toString());
            insertInspection(inspection);
        }
    }

    /**
     * Post progress to all of the listeners of the single application-wide
     * bus instance.
     */
    private void postProgress(final UpdateProgressEvent event) {
        // Queued on the main thread, so events reach listeners after this method returns and in
        // the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(event);
            }
        });
    }
    /**
     * Post a status code to all of the listeners of the single application-wide
     * bus instance.
     */
    private void postCode(final int code) {
        // Posts the int boxed as an Integer, so only subscribers that accept Integer receive it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(code);
            }
        });
    }
}
