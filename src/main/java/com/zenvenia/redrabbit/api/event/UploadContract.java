/*
 * Models one upload attempt record. It can be created fresh for a new upload or rebuilt from
 * stored columns, and getContentValues writes it back. The status, retry count and three
 * timestamps are persisted. The six area, item and photo counters live only in memory and are
 * filled by the caller before isUploadingPhotos is asked.
 */
package com.zenvenia.redrabbit.api.event;

import android.content.ContentValues;

import com.zenvenia.redrabbit.database.ItemUploadContract;

import java.util.UUID;

/**
 * One row of the upload_contract table: the state of an inspection's upload, with the progress
 * counts that ItemUploadDataSource fills in.
 */
public class UploadContract {
    /**
     * A new upload gets a random UUID. A stored row keeps the ID it was saved with.
     */
    private String uploadId;
    private String inspectionUUID;
    private int notificationSent;
    private int numberOfRetries;
    private long uploadEndTime;
    private long uploadStartTime;
    private long lastUploadProgressTime;
    private int uploadStatus;

    /**
     * These six counters are not written by getContentValues, so they start at zero on every
     * rebuilt record until they are set again.
     */
    private int totalAreas;
    private int uploadedAreas;
    private int totalItems;
    private int uploadedItems;
    private int totalPhotos;
    private int uploadedPhotos;

    public UploadContract(String inspectionUUID, int uploadStatus) {
        this.uploadId = UUID.randomUUID().toString();
        this.inspectionUUID = inspectionUUID;
        this.uploadStatus = uploadStatus;
        // A new record starts its first attempt at creation time.
        updateStartTime();
    }

    /**
     * Used for a row read back from the table. The progress counters are not set here.
     */
    public UploadContract(String uploadId, String inspectionUUID, int notificationSent, int numberOfRetries,
                          long uploadEndTime, long uploadStartTime, long lastProgress, int uploadStatus) {
        this.uploadId = uploadId;
        this.inspectionUUID = inspectionUUID;
        this.notificationSent = notificationSent;
        this.numberOfRetries = numberOfRetries;
        this.uploadEndTime = uploadEndTime;
        this.uploadStartTime = uploadStartTime;
        this.lastUploadProgressTime = lastProgress;
        this.uploadStatus = uploadStatus;
    }

    /**
     * Holds only the persisted columns; the progress counters are left out.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ItemUploadContract.UPLOAD_ID, uploadId);
        values.put(ItemUploadContract.INSPECTION_UUID, inspectionUUID);
        values.put(ItemUploadContract.UPLOAD_START_TIME, uploadStartTime);
        values.put(ItemUploadContract.UPLOAD_END_TIME, uploadEndTime);
        values.put(ItemUploadContract.LAST_PROGRESS, lastUploadProgressTime);
        values.put(ItemUploadContract.UPLOAD_STATUS, uploadStatus);
        values.put(ItemUploadContract.NOTIFICATION_SENT, notificationSent);
        values.put(ItemUploadContract.NUMBER_OF_RETRIES, numberOfRetries);
        return values;
    }

    /** A new attempt starts now, which also counts as its first progress. */
    public void updateStartTime() {
        uploadStartTime = System.currentTimeMillis();
        lastUploadProgressTime = uploadStartTime;
    }

    public void updateNumberOfRetries() {
        numberOfRetries++;
    }

    /** Sets the status; an upload that is no longer busy has ended now. */
    public void updateStatus(int status) {
        uploadStatus = status;
        // The end time is stamped on every change to a status other than busy, so repeated calls
        // move it forward. Setting the status to busy keeps the old end time.
        if (status != ItemUploadContract.STATUS_BUSY) {
            uploadEndTime = System.currentTimeMillis();
        }
    }

    /** True once the areas and items are sent and photos remain. */
    public boolean isUploadingPhotos() {
        // With areas 3/3, items 10/10 and photos 2/5, this gives true. With every total at zero it
        // gives false, because 0 < 0 fails.
        return uploadedAreas >= totalAreas && uploadedItems >= totalItems && uploadedPhotos < totalPhotos;
    }

    /** True while the upload is queued for a retry rather than running. */
    public boolean isWaiting() {
        // Any status other than busy counts as waiting; no other status value is checked.
        return uploadStatus != ItemUploadContract.STATUS_BUSY;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getInspectionUUID() {
        return inspectionUUID;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        // Unlike updateStatus, this leaves the end time alone.
        this.uploadStatus = uploadStatus;
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public long getLastUploadProgressTime() {
        return lastUploadProgressTime;
    }

    public void setLastUploadProgressTime(long lastUploadProgressTime) {
        this.lastUploadProgressTime = lastUploadProgressTime;
    }

    public void setTotalAreas(int totalAreas) {
        this.totalAreas = totalAreas;
    }

    public void setUploadedAreas(int uploadedAreas) {
        this.uploadedAreas = uploadedAreas;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getUploadedItems() {
        return uploadedItems;
    }

    public void setUploadedItems(int uploadedItems) {
        this.uploadedItems = uploadedItems;
    }

    public int getTotalPhotos() {
        return totalPhotos;
    }

    public void setTotalPhotos(int totalPhotos) {
        this.totalPhotos = totalPhotos;
    }

    public int getUploadedPhotos() {
        return uploadedPhotos;
    }

    public void setUploadedPhotos(int uploadedPhotos) {
        this.uploadedPhotos = uploadedPhotos;
    }

    @Override
    public String toString() {
        // Shows uploaded/total for each counter, for example "areas=2/3".
        return "UploadContract{" + uploadId + ", inspection=" + inspectionUUID + ", status=" + uploadStatus
                + ", retries=" + numberOfRetries + ", areas=" + uploadedAreas + "/" + totalAreas
                + ", items=" + uploadedItems + "/" + totalItems + ", photos=" + uploadedPhotos + "/" + totalPhotos + "}";
    }
}
