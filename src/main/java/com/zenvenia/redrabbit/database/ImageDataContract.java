/*
 * Table and column names for the local image table, kept as string constants so SQL built
 * elsewhere, such as the image update in DefectDataSource.updateUUIDs, uses the same identifiers.
 * The class is abstract and holds only static constants.
 */
package com.zenvenia.redrabbit.database;

public abstract class ImageDataContract
{
    public static final String TABLE_NAME = "image";

    public static final String PHOTO_ID = "photo_id";
    public static final String PHOTO_UUID = "photo_uuid";
    public static final String PHOTO_URI = "photo_uri";
    public static final String PHOTO_NAME = "photo_name";
    public static final String CREATED_ON = "created_on";
    public static final String DELETED_ON = "deleted_on";
    public static final String UPDATED_ON = "updated_on";
    /**
     * The constant is named SYNCED_ON, but the column is last_sync, the same name the defect table
     * uses for its sync time.
     */
    public static final String SYNCED_ON = "last_sync";
    public static final String INSPECTOR_ID = "inspector_id";
    public static final String BACKEND_DEFECT_ID = "backend_defect_id";
    public static final String BACKEND_PHOTO_ID = "backend_photo_id";
    public static final String ORIGIN_UUID = "origin_uuid";
    public static final String ORIGIN_INSPECTION_TYPE = "origin_inspection_type";
    public static final String ORIGIN_INSPECTION_UUID = "origin_inspection_uuid";
    public static final String ORIGIN_INSPECTION_DATE = "origin_inspection_date";
    /**
     * updateUUIDs matches image rows on defect_id and writes defect_uuid, copying a defect's new
     * uuid to its photos.
     */
    public static final String DEFECT_ID = "defect_id";
    public static final String DEFECT_UUID = "defect_uuid";

    public static final String CHECKLIST_ITEM_UUID = "checklist_item_uuid";
    public static final String CHECKLIST_ITEM_AREA_UUID = "checklist_item_area_uuid";
    public static final String INSPECTION_ID = "inspection_id";
    public static final String INSPECTION_UUID = "inspection_uuid";
    public static final String PROPERTY_ID = "property_id";
    public static final String PROPERTY_UUID = "property_uuid";

    public static final String S3_CREATED_ON = "s3_created_on";
    public static final String S3_URL = "s3_photo_path";
    public static final String S3_BUCKET_NAME = "s3_bucket_name";
    public static final String S3_OBJECT_KEY = "s3_object_key";


    /**
     * These filter values are mixed case; DefectDataSource compares filters with equalsIgnoreCase,
     * so FILTER_ALL would select its ALL branch.
     */
    public static final String FILTER_ALL = "All";
    public static final String FILTER_UPLOAD = "Upload";
    public static final String FILTER_CHECKLIST = "Checklist";
    public static final String FILTER_GENERAL = "General";
    public static final String FILTER_DEFECTS = "Defects";
}
