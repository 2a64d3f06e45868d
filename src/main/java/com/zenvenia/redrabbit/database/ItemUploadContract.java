/*
 * Names the upload_contract table, its columns and the three integer codes stored in
 * upload_status, and builds the CREATE TABLE statement from them. upload_id is the text primary
 * key, which lets ItemUploadDataSource.insertUploadContract replace an existing row and
 * updateUploadContract target a single row.
 */
package com.zenvenia.redrabbit.database;

public abstract class ItemUploadContract {
    /**
     * These are the values stored in upload_status; getUploadsToRetry selects rows whose status
     * equals STATUS_FAILED.
     */
    public static final int STATUS_BUSY = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    public static final String TABLE_NAME = "upload_contract";
    public static final String UPLOAD_ID = "upload_id";
    public static final String INSPECTION_ID = "inspection_id";
    public static final String INSPECTION_UUID = "inspection_uuid";
    public static final String UPLOAD_START_TIME = "upload_start_time";
    public static final String LAST_PROGRESS = "upload_last_progress";
    public static final String UPLOAD_END_TIME = "upload_end_time";
    public static final String UPLOAD_STATUS = "upload_status";
    public static final String NOTIFICATION_SENT = "notification_sent";
    public static final String NUMBER_OF_RETRIES = "num_of_retries";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            UPLOAD_ID + " TEXT PRIMARY KEY ," +
            INSPECTION_ID + " INTEGER," +
            INSPECTION_UUID + " TEXT," +
            UPLOAD_START_TIME + " INTEGER," +
            UPLOAD_END_TIME + " INTEGER," +
            LAST_PROGRESS + " INTEGER," +
            UPLOAD_STATUS + " INTEGER," +
            NOTIFICATION_SENT + " INTEGER," +
            NUMBER_OF_RETRIES + " INTEGER)";
}
