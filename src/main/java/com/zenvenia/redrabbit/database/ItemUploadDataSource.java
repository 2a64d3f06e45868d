/*
 * Stores and reads upload records for inspections in the upload_contract table, and computes their
 * progress from the checklist and image tables. Once open has been called, records are read
 * through readUploads, and setUploadStats fills in total and uploaded counts of areas, items and
 * photos for one inspection UUID. An area or item counts as uploaded when its sync time is not
 * earlier than its update time, and a photo when its sync time is not earlier than its creation
 * time. Rows with a positive deleted_on are left out of all totals.
 */
package com.zenvenia.redrabbit.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemUploadDataSource {
    public static final String TAG = LogUtils.makeLogTag("ItemUpload");

    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;

    public ItemUploadDataSource(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The counts are computed after the insert and are set only on the returned object, because
     * setUploadStats writes nothing to the table.
     */
    public UploadContract createUCForInspection(String inspectionUUID) {
        UploadContract uploadContract = new UploadContract(inspectionUUID, ItemUploadContract.STATUS_BUSY);
        database.insert(ItemUploadContract.TABLE_NAME, null, uploadContract.getContentValues());
        setUploadStats(uploadContract);
        return uploadContract;
    }

    public List<UploadContract> getAllUploads() {
        // Sorted newest start time first. The counts are not filled here, unlike in
        // getExistingUpload.
        String query = "SELECT * FROM " + ItemUploadContract.TABLE_NAME + " ORDER BY " + ItemUploadContract.UPLOAD_START_TIME + " DESC";
        Cursor cursor = database.rawQuery(query, null);
        return readUploads(cursor);
    }

    /**
     * Returns null for a null UUID or when nothing matches. If several rows share the UUID, only
     * the first one read is returned and has its counts filled.
     */
    public UploadContract getExistingUpload(String inspectionUUID) {
        if (inspectionUUID != null) {
            String query = "SELECT * FROM " + ItemUploadContract.TABLE_NAME + " WHERE " + ItemUploadContract.INSPECTION_UUID + "=?";
            Cursor cursor = database.rawQuery(query, new String[] { inspectionUUID });
            List<UploadContract> uploads = readUploads(cursor);
            if (uploads != null && uploads.size() > 0) {
                UploadContract uploadContract = uploads.get(0);
                // update the upload statistics
                setUploadStats(uploadContract);
                return uploadContract;
            }
            else {
                return null;
            }
        }
        return null;
    }

    public List<UploadContract> getUploadsToReset() {
        long currentTime = System.currentTimeMillis();
        // The cutoff is five minutes before now; at now = 1,000,000 ms it is 700,000. Every record
        // whose last progress is older than that is returned, whatever its status.
        long howMuchBackInTime = currentTime - (5 * 60 * 1000);
        String query = "SELECT * FROM " + ItemUploadContract.TABLE_NAME + " WHERE " + ItemUploadContract.LAST_PROGRESS + "<?";
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(howMuchBackInTime) });
        return readUploads(cursor);
    }

    public List<UploadContract> getUploadsToRetry() {
        // STATUS_FAILED is concatenated into the SQL as the literal 3, so no bind arguments are
        // needed.
        String query = "SELECT * FROM " + ItemUploadContract.TABLE_NAME + " WHERE " + ItemUploadContract.UPLOAD_STATUS +
                "=" + ItemUploadContract.STATUS_FAILED;
        Cursor cursor = database.rawQuery(query, null);
        return readUploads(cursor);
    }

    public void insertUploadContract(UploadContract uploadContract) {
        // With CONFLICT_REPLACE, an existing row with the same upload_id is deleted and replaced
        // by this one.
        database.insertWithOnConflict(ItemUploadContract.TABLE_NAME, null,
                uploadContract.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeUploadEntry(String inspectionUUID) {
        // Removes every upload record for this inspection UUID.
        database.delete(ItemUploadContract.TABLE_NAME, ItemUploadContract.INSPECTION_UUID + "=?",
                new String[] { inspectionUUID });
    }

    /**
     * Runs six count queries and stores the results only on the object. Each count is cast from
     * long to int.
     */
    public void setUploadStats(UploadContract uploadContract) {
        String inspectionUUID = uploadContract.getInspectionUUID();
        uploadContract.setTotalAreas(countAreas(inspectionUUID));
        uploadContract.setUploadedAreas(countUploadedAreas(inspectionUUID));
        uploadContract.setTotalItems(countItems(inspectionUUID));
        uploadContract.setUploadedItems(countUploadedItems(inspectionUUID));
        uploadContract.setTotalPhotos(countPhotos(inspectionUUID));
        uploadContract.setUploadedPhotos(countUploadedPhotos(inspectionUUID));
    }

    /**
     * Matches on upload_id; no row changes when no record has that id.
     */
    public void updateUploadContract(UploadContract uploadContract) {
        database.update(ItemUploadContract.TABLE_NAME, uploadContract.getContentValues(),
                ItemUploadContract.UPLOAD_ID + "=?", new String[] { uploadContract.getUploadId() });
    }

    /**
     * Always closes the cursor, and returns an empty list when there are no rows.
     */
    private List<UploadContract> readUploads(Cursor cursor) {
        List<UploadContract> uploads = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                UploadContract uploadContract = new UploadContract(
                        cursor.getString(cursor.getColumnIndex(ItemUploadContract.UPLOAD_ID)),
                        cursor.getString(cursor.getColumnIndex(ItemUploadContract.INSPECTION_UUID)),
                        cursor.getInt(cursor.getColumnIndex(ItemUploadContract.NOTIFICATION_SENT)),
                        cursor.getInt(cursor.getColumnIndex(ItemUploadContract.NUMBER_OF_RETRIES)),
                        cursor.getLong(cursor.getColumnIndex(ItemUploadContract.UPLOAD_END_TIME)),
                        cursor.getLong(cursor.getColumnIndex(ItemUploadContract.UPLOAD_START_TIME)),
                        cursor.getLong(cursor.getColumnIndex(ItemUploadContract.LAST_PROGRESS)),
                        cursor.getInt(cursor.getColumnIndex(ItemUploadContract.UPLOAD_STATUS))
                );
                uploads.add(uploadContract);
            }
        }
        cursor.close();
        return uploads;
    }

    private int countAreas(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0";
        return (int) DatabaseUtils.queryNumEntries(database, "checklist_area", query, new String[]{inspectionUUID});
    }

    private int countUploadedAreas(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0 AND " +
                "synced_on>=updated_on";
        return (int) DatabaseUtils.queryNumEntries(database, "checklist_area", query, new String[]{inspectionUUID});
    }

    private int countItems(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0";
        return (int) DatabaseUtils.queryNumEntries(database, "checklist_item", query, new String[]{inspectionUUID});
    }

    private int countUploadedItems(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0 AND " +
                "synced_on>=updated_on";
        return (int) DatabaseUtils.queryNumEntries(database, "checklist_item", query, new String[]{inspectionUUID});
    }

    private int countPhotos(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0";
        return (int) DatabaseUtils.queryNumEntries(database, "image", query, new String[]{inspectionUUID});
    }

    /**
     * Photos compare last_sync against created_on, while areas and items compare synced_on against
     * updated_on. For example, a photo created at 100 and last synced at 100 counts as uploaded.
     */
    private int countUploadedPhotos(String inspectionUUID) {
        String query = "inspection_uuid=? AND deleted_on<=0 AND " +
                "last_sync>=created_on";
        return (int) DatabaseUtils.queryNumEntries(database, "image", query, new String[]{inspectionUUID});
    }
}
