/*
 * Wraps the SQLite "image" table. Callers build it with a Context, call open() to get the writable
 * database, run queries, inserts, updates and deletes, and finally call close() on the helper.
 * Every read except updateUUIDs goes through loadImagesFiltered. It turns each cursor row into an
 * Image and keeps only rows that have an S3 path or a local file still on disk, dropping
 * soft-deleted rows unless asked to keep them. The delete methods that take an Image, Defect or
 * inspection id remove the files on disk before the rows, because deleteImageFiles finds the file
 * paths by querying those rows. Copies of a photo are linked to their origin through origin_uuid,
 * which drives both the S3 detail propagation and the decision to remove a local file.
 */
package com.zenvenia.redrabbit.database;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.annotation.Nullable;

import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.FileUtils;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Reads and writes image records in the database.
 */

public class ImageDataSource {
    private static final String logTag = LogUtils.makeLogTag("ImageData");

    /**
     * Assigned only in open(); every query and write method dereferences it, so open() must be
     * called first.
     */
    private SQLiteDatabase database;
    /**
     * Obtained from DatabaseHelper.getInstance, and close() closes this helper rather than the
     * database field directly.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Used for the storage permission check, for FileUtils deletion, and to create the
     * InspectionDataSource that looks up other inspections' dates.
     */
    private Context context;


    public ImageDataSource(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Counts rows with this photo UUID, and any count above zero means a record exists. Callers
     * use it to skip an insert or to turn it into an update.
     */
    private boolean photoExists(String photoUUID) {
        return
                DatabaseUtils.queryNumEntries(database, "image", "photo_uuid=?",
                        new String[]{photoUUID}) > 0;
    }

    /**
     * On API 29 (Android 10) and below, lacking WRITE_EXTERNAL_STORAGE reports the file as
     * unavailable without touching the disk. Otherwise an existing file returns true. A missing
     * one runs deleteImageFiles keyed on this path before returning false, and any exception also
     * yields false.
     */
    private boolean isLocalFileAvailable(String localPhotoPath) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        try {
            File photoFile = new File(localPhotoPath);
            if (photoFile.exists()) {
                return true;
            }
            deleteImageFiles(null, null, null, localPhotoPath);
        } catch (Exception e) {
            // A missing or unreadable file counts as not available
        }
        return false;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Store the images of a defect that are not in the DB yet
     */
    public void createDefectImages(Defect defect, ArrayList<Image> images) {
        // Every image is stamped with the defect UUID even if its photo UUID is already stored,
        // but only unseen photo UUIDs are inserted; existing rows keep their old values.
        for (Image image : images) {
            image.setDefectUUID(defect.getDefectUUID());
            LogUtils.LOGI(logTag, image.toString());
            if (!photoExists(image.getPhotoUUID())) {
                database.insert("image", null, image.getContentValues());
            }
        }
    }

    /**
     * Delete image from UI used by all inspection types
     */
    public void delete(Image image) {
        // The file goes first because deleteImageFiles reads photo_uri from the very row that the
        // next statement removes.
        deleteImageFiles(null, null, image.getPhotoUUID(), null);
        database.delete("image", "photo_uuid=?",
                new String[]{image.getPhotoUUID()});
    }

    /**
     * An S3-only image keeps its row with deleted_on set. An image that is on the device only, or
     * on both the device and S3, loses its row outright.
     */
    public void deleteChecklistImage(Image image) {
        // An image stored only on S3 is soft deleted, otherwise the record is removed.
        if (image.isStoredOnS3() && !image.isStoredOnDevice()) {
            softDeleteImage(image);
        } else {
            database.delete("image", "photo_uuid=?",
                    new String[]{image.getPhotoUUID()});
        }
        // Delete image on the device only once we know it was uploaded
        if (image.isStoredOnDevice() && image.isStoredOnS3() && !hasUnuploadedCopies(image)) {
            FileUtils.deleteFile(context, image.getLocalPhotoPath());
        }
    }

    /**
     * Find all ImageData by filterType
     *
     * @param filterType := General = General to property level. Defects = Only defects
     * @return ArrayList of all parsed ImageData records
     */
    public ArrayList<Image> findAllImages(Inspection inspection, String filterType) {
        // If filterType matches none of the branches, selection and args stay null and the query
        // returns every image row, newest first.
        String selection = null;
        String[] selectionArgs = null;
        String sortBy = "created_on DESC";

        // "All" and "General" both exclude checklist images, but only "General" also excludes
        // defect images.
        if (filterType.equalsIgnoreCase("All")) {
            selectionArgs = new String[]{inspection.getPropertyUUID()};
            selection =
                    "property_uuid=? AND checklist_item_uuid IS NULL";
        } else if (filterType.equalsIgnoreCase("Defects")) {
            selectionArgs = new String[]{inspection.getPropertyUUID()};
            selection = "property_uuid=? AND defect_uuid IS NOT NULL";
        } else if (filterType.equalsIgnoreCase("General")) {
            selectionArgs = new String[]{inspection.getPropertyUUID()};
            selection =
                    "property_uuid=? AND defect_uuid IS NULL AND "
                            + "checklist_item_uuid IS NULL";
        } else if (filterType.equalsIgnoreCase("Upload")) {
            // "Upload" and "Checklist" filter by inspection UUID rather than property UUID. Rows
            // matched by property can therefore belong to other inspections, which
            // loadImagesFiltered then checks by date.
            selectionArgs = new String[]{inspection.getInspectionUUID()};
            selection = "inspection_uuid=? AND last_sync<=0";
        } else if (filterType.equalsIgnoreCase("Checklist")) {
            selectionArgs = new String[]{inspection.getInspectionUUID()};
            selection =
                    "inspection_uuid=? AND checklist_item_uuid IS NOT NULL";
            // Checklist results are grouped by area and listed oldest first, unlike the
            // newest-first default.
            sortBy = "checklist_item_area_uuid, created_on";
        }

        Cursor cursor = database.query("image", null, selection, selectionArgs, null, null,
                sortBy);

        return loadImages(cursor, inspection, true);
    }

    /**
     * deleted_on<=0 is filtered in SQL here, and loadImages would drop soft-deleted rows anyway.
     */
    public List<Image> findImagesForChecklistItem(String checklistItemUUID) {
        Cursor cursor =
                database.query("image", null, "checklist_item_uuid=? AND deleted_on<=0",
                        new String[]{checklistItemUUID}, null, null, null);
        return loadImages(cursor, null, true);
    }

    public ArrayList<Image> findImagesForDefect(String defectUUID) {
        Cursor cursor =
                database.rawQuery("SELECT * FROM image WHERE defect_uuid=? ORDER BY created_on DESC",
                        new String[]{defectUUID});
        return loadImages(cursor, null, true);
    }

    /**
     * The join adds name and sequence_number to each row, which loadImagesFiltered detects and
     * copies onto the Image. Images without a matching checklist_area row are dropped by the inner
     * join.
     */
    public ArrayList<Image> getChecklistImagesWithAreas(Inspection inspection) {
        String query = "SELECT checklist_area.name,checklist_area.sequence_number,image.* FROM image "
                + "JOIN checklist_area ON image.checklist_item_area_uuid=checklist_area.uuid "
                + "WHERE image.inspection_uuid=? "
                + "ORDER BY name";
        Cursor cursor = database.rawQuery(query, new String[]{inspection.getInspectionUUID()});
        return loadImages(cursor, inspection, true);
    }


    /**
     * Returns null when no row matches, when more than one matches, or when the single match is
     * dropped for being soft-deleted or having neither an S3 path nor a local file.
     */
    public
    @Nullable
    Image getImage(String photoUUID) {
        Cursor cursor =
                database.rawQuery("SELECT * FROM image WHERE photo_uuid=?",
                        new String[]{photoUUID});

        List<Image> images = loadImages(cursor, null, true);

        if (images == null || images.size() != 1) {
            return null;
        } else {
            return images.get(0);
        }
    }

    /**
     * last_sync<1 selects rows never synced. includeDeleted=true keeps soft-deleted rows in the
     * result, while the S3-path-or-local-file requirement still applies.
     */
    public List<Image> getImagesForS3Upload(String inspectionUUID) {
        Cursor cursor =
                database.rawQuery("SELECT * FROM image WHERE inspection_uuid=?" +
                                " AND last_sync<1",
                        new String[]{inspectionUUID});
        return loadImagesFiltered(cursor, null, true, true);
    }

    /**
     * Upsert keyed on photo UUID: an existing row is overwritten with all of the image's values,
     * otherwise a new row is inserted.
     */
    public void insertFromDownload(Image image) {
        LogUtils.LOGI(logTag, "Inserting " + image.toString());

        if (photoExists(image.getPhotoUUID())) {
            updateImage(image);
        } else {
            insertImage(image);
        }
    }

    public void insertImage(Image image) {
        LogUtils.LOGI(logTag, image.toString());
        database.insert("image", null, image.getContentValues());
    }

    /**
     * True only when a row with this photo UUID has updated_on strictly below lastMod. For
     * example, stored 1000 with lastMod 1500 gives true, while an equal value or no row gives
     * false.
     */
    public boolean isNewImageDataAvailable(String photoUUID, long lastMod) {
        return
                DatabaseUtils.queryNumEntries(database, "image", "photo_uuid" +
                                "=? AND updated_on<?",
                        new String[]{photoUUID, String.valueOf(lastMod)}) > 0;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Does nothing when no row has this photo UUID. The two timestamps come from separate clock
     * reads, so they can differ slightly.
     */
    public void softDeleteImage(Image image) {
        if (photoExists(image.getPhotoUUID())) {
            ContentValues values = new ContentValues();

            // Mark the record as updated as well as deleted
            values.put("updated_on", System.currentTimeMillis());
            values.put("deleted_on", System.currentTimeMillis());

            database.update("image", values, "photo_uuid=?",
                    new String[]{image.getPhotoUUID()});
        }
    }

    /**
     * Overwrites every column from getContentValues. If no row matches, nothing is written, unlike
     * insertFromDownload.
     */
    public void updateImage(Image image) {
        database.update("image", image.getContentValues(),
                "photo_uuid=?", new String[]{image.getPhotoUUID()});
    }

    /**
     * Matches on backend_photo_id instead of photo UUID, and falls back to inserting when the
     * update touches zero rows.
     */
    public void updateImageWithUUID(Image image) {
        LogUtils.LOGI(logTag, "Updating with uuid" + image.toString());
        if (database.update("image", image.getContentValues(),
                "backend_photo_id=?", new String[]{String.valueOf(image.getBackendPhotoID())}) == 0) {
            this.insertImage(image);
        }
    }

    /**
     * Copies the uploaded image's S3 fields and updated_on to the other records of the same photo.
     * Those are rows whose origin_uuid equals this image's origin, or the origin row itself
     * (photo_uuid equal to the origin UUID but not this image). In SQL, AND binds tighter than OR,
     * and the trailing condition skips rows that already have an S3 path.
     */
    public void updateS3DetailOnCopies(Image image) {
        ContentValues values = new ContentValues();
        values.put("s3_photo_path", image.getS3PhotoPath());
        values.put("s3_bucket_name", image.getS3BucketName());
        values.put("s3_object_key", image.getS3ObjectKey());
        values.put("s3_created_on", image.getS3CreatedOn());
        values.put("updated_on", image.getUpdatedOn());
        int updatedRecordsCount =
                database.update("image", values, "(origin_uuid=? OR " +
                        "photo_uuid=? AND photo_uuid!=?)" +
                        " AND s3_photo_path IS NULL", new String[]{image.getOriginUUID(),
                        image.getOriginUUID(),
                        image.getPhotoUUID()});
        LogUtils.LOGI(logTag, "Updated " + updatedRecordsCount +
                " photos with url=" + image.getS3PhotoPath() + " for origin photo " + image.getOriginUUID());
    }

    /**
     * Assign the property UUID and a new photo UUID to images of the property that have no photo UUID
     *
     * @param inspection the parent inspection
     */
    public void updateUUIDs(Inspection inspection) {
        // Selects rows by numeric property_id whose photo_uuid is null or empty. Each one gets the
        // inspection's property UUID and a fresh random UUID, then is written back keyed on
        // photo_id.
        ArrayList<Image> images =
                readImages(database.query("image", null, "property_id=? AND (photo_uuid IS NULL OR photo_uuid='')",
                        new String[]{String.valueOf(inspection.getPropertyID())}, null, null, null));

        for (Image image :
                images) {
            image.setPropertyUUID(inspection.getPropertyUUID());
            image.setPhotoUUID(UUID.randomUUID().toString());

            database.update("image", image.getContentValues(), "photo_id" +
                            "=?",
                    new String[]{String.valueOf(image.getPhotoID())});
        }

    }

    /**
     * Same as loadImagesFiltered with soft-deleted rows hidden.
     */
    private ArrayList<Image> loadImages(Cursor cursor, @Nullable Inspection inspection, boolean checkFileExists) {
        return loadImagesFiltered(cursor, inspection, checkFileExists, false);
    }

    /**
     * Consumes and closes the cursor and never returns null. An empty cursor yields an empty list.
     */
    private ArrayList<Image> loadImagesFiltered(Cursor cursor, @Nullable Inspection inspection, boolean checkFileExists,
                                                boolean includeDeleted) {
        // Created for every call but opened only when an image belongs to a different inspection
        // than the one passed in.
        InspectionDataSource inspectionDataSource = new InspectionDataSource(this.context);
        ArrayList<Image> images = new ArrayList<>();

        // Don't bother if no data found
        if (cursor.getCount() > 0) {
            LogUtils.LOGI(logTag, "Found " + cursor.getCount() + " images");
            while (cursor.moveToNext()) {
                final Image image = new Image(
                        cursor.getLong(cursor.getColumnIndex("photo_id")),
                        cursor.getString(cursor.getColumnIndex("photo_uuid")),
                        cursor.getString(cursor.getColumnIndex("defect_uuid")),
                        cursor.getString(cursor.getColumnIndex("checklist_item_uuid")),
                        cursor.getString(cursor.getColumnIndex("checklist_item_area_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid")),
                        cursor.getString(cursor.getColumnIndex("photo_name")),
                        cursor.getString(cursor.getColumnIndex("s3_photo_path")),
                        cursor.getString(cursor.getColumnIndex("s3_bucket_name")),
                        cursor.getString(cursor.getColumnIndex("s3_object_key")),
                        cursor.getLong(cursor.getColumnIndex("s3_created_on")),
                        cursor.getString(cursor.getColumnIndex("photo_uri")),
                        cursor.getString(cursor.getColumnIndex("origin_uuid")),
                        cursor.getString(cursor.getColumnIndex("origin_inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("origin_inspection_type")),
                        cursor.getLong(cursor.getColumnIndex("origin_inspection_date")),
                        cursor.getLong(cursor.getColumnIndex("created_on")),
                        cursor.getLong(cursor.getColumnIndex("updated_on")),
                        cursor.getLong(cursor.getColumnIndex("last_sync")),
                        cursor.getLong(cursor.getColumnIndex("deleted_on")));
                // The area columns exist only in the joined query of getChecklistImagesWithAreas;
                // in other queries getColumnIndex returns -1 and the area fields stay unset.
                if (cursor.getColumnIndex("name") != -1 &&
                        cursor.getColumnIndex("sequence_number") != -1) {
                    image.setAreaName(cursor.getString(cursor.getColumnIndex("name")));
                    image.setAreaSequenceNumber(cursor.getString(cursor.getColumnIndex("sequence_number")));
                }

                if (image.getDeletedOn() > 0 && !includeDeleted)
                    continue;

                // Without an inspection, an image is kept if it has an S3 path, or if
                // checkFileExists is true and its local file is present. With checkFileExists
                // false, only S3 images survive.
                if (inspection == null) {
                    if (image.getS3PhotoPath() != null || (checkFileExists && isLocalFileAvailable(image.getLocalPhotoPath()))) {
                        images.add(image);
                    }
                } else {
                    // -1 marks the image as belonging to the given inspection, so its date test
                    // passes whenever that inspection's date is at least -1. Example: with the
                    // current inspection dated 2000, an image from another inspection dated 1500
                    // is kept, while one dated 2500 is dropped.
                    long inspectionDate = -1;
                    if (!inspection.getInspectionUUID().equals(image.getInspectionUUID())) {
                        inspectionDataSource.open();
                        inspectionDate = inspectionDataSource.getInspectionDate(image.getInspectionUUID());
                    }

                    if (inspectionDate <= inspection.getInspectionDate() &&
                            (image.getS3PhotoPath() != null || (checkFileExists && isLocalFileAvailable(image.getLocalPhotoPath())))) {
                        images.add(image);
                    }
                }
            }
        }

        // Closed on both the empty and the non-empty path, so callers must not reuse the cursor.
        cursor.close();

        return images;
    }

    /**
     * Delete the image records of a defect and their files.
     */
    public void delete(Defect defect) {
        deleteImageFiles(null, defect.getDefectUUID(), null, null);
        database.delete("image", "defect_uuid=?",
                new String[]{defect.getDefectUUID()});
    }

    /**
     * Delete the image records of an inspection and their files.
     */
    public void delete(long inspectionID) {
        deleteImageFiles(String.valueOf(inspectionID), null, null, null);
        database.delete("image", "inspection_id=?",
                new String[]{String.valueOf(inspectionID)});
    }

    /**
     * Delete the image record with the given photo UUID
     */
    public void deleteChecklistImage(String photoUUID) {
        database.delete("image", "photo_uuid=?",
                new String[]{photoUUID});
    }

    /**
     * Only the first non-null argument is used, checked in the order inspection id, defect UUID,
     * photo UUID, path. Each matching row's photo_uri file is deleted if it exists; the rows
     * themselves are untouched.
     */
    private void deleteImageFiles(String inspectionID, String defectUUID, String photoUUID, String photoURI) {
        String query = "";
        String[] selectionArgs = {};

        if (inspectionID != null) {
            query = "inspection_id=?";
            selectionArgs = new String[]{inspectionID};
        } else if (defectUUID != null) {
            query = "defect_uuid=?";
            selectionArgs = new String[]{defectUUID};
        } else if (photoUUID != null) {
            query = "photo_uuid=?";
            selectionArgs = new String[]{photoUUID};
        } else if (photoURI != null) {
            query = "photo_uri=?";
            selectionArgs = new String[]{photoURI};
        }

        Cursor cursor =
                database.query("image", new String[]{"photo_uri"}, query, selectionArgs, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String imageURI = cursor.getString(cursor.getColumnIndex("photo_uri"));

                File photoFile = new File(imageURI);
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
        }
        cursor.close();
    }

    /**
     * Builds every row into an Image with no deleted, S3 or file checks, unlike
     * loadImagesFiltered. This lets updateUUIDs see rows regardless of their file state, and the
     * cursor is closed afterwards.
     */
    private ArrayList<Image> readImages(Cursor cursor) {
        ArrayList<Image> images = new ArrayList<>();

        // Don't bother if no data found
        if (cursor.getCount() > 0) {
            LogUtils.LOGI(logTag, "Found " + cursor.getCount() + " images");
            while (cursor.moveToNext()) {
                Image image = new Image(cursor.getLong(cursor.getColumnIndex("photo_id")),
                        cursor.getString(cursor.getColumnIndex("photo_uuid")),
                        cursor.getString(cursor.getColumnIndex("defect_uuid")),
                        cursor.getString(cursor.getColumnIndex("checklist_item_uuid")),
                        cursor.getString(cursor.getColumnIndex("checklist_item_area_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid")),
                        cursor.getString(cursor.getColumnIndex("photo_name")),
                        cursor.getString(cursor.getColumnIndex("s3_photo_path")),
                        cursor.getString(cursor.getColumnIndex("s3_bucket_name")),
                        cursor.getString(cursor.getColumnIndex("s3_object_key")),
                        cursor.getLong(cursor.getColumnIndex("s3_created_on")),
                        cursor.getString(cursor.getColumnIndex("photo_uri")),
                        cursor.getString(cursor.getColumnIndex("origin_uuid")),
                        cursor.getString(cursor.getColumnIndex("origin_inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("origin_inspection_type")),
                        cursor.getLong(cursor.getColumnIndex("origin_inspection_date")),
                        cursor.getLong(cursor.getColumnIndex("created_on")),
                        cursor.getLong(cursor.getColumnIndex("updated_on")),
                        cursor.getLong(cursor.getColumnIndex("last_sync")),
                        cursor.getLong(cursor.getColumnIndex("deleted_on")));

                images.add(image);
            }
        }

        cursor.close();

        return images;
    }

    /**
     * Uses the same row match as updateS3DetailOnCopies: rows with this origin_uuid, or the origin
     * row other than this image, that still have no S3 path. One or more such rows means some copy
     * has not been uploaded yet.
     */
    private boolean hasUnuploadedCopies(Image image) {
        long copiesCount = DatabaseUtils.queryNumEntries(database, "image",
                "(origin_uuid=? OR " +
                        "photo_uuid=? AND photo_uuid!=?)" +
                        " AND s3_photo_path IS NULL",
                new String[]{
                        image.getOriginUUID(),
                        image.getOriginUUID(),
                        image.getPhotoUUID()});
        return copiesCount >= 1;
    }
}
