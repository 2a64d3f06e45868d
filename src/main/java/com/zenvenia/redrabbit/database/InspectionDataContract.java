/*
 * Holds string constants for the inspection table: a bundle key, the table name, status values and
 * column names, plus a package-visible columnNames array gathering the column constants.
 */
package com.zenvenia.redrabbit.database;

/**
 * Declared abstract and holds only static members, so it is used through its constants and never
 * instantiated.
 */
public abstract class InspectionDataContract {

    // Bundle keys
    public static final String INSPECTION_BUNDLE = "InspectionBundle";

    // Table name
    public static final String TABLE_NAME = "inspection";

    // Initial status of inspection
    public static final String STATUS_ALLOCATED = "Allocated";
    /**
     * Unlike the other status values this one is all lowercase, so a case-sensitive comparison
     * against a capitalised form will not match it.
     */
    public static final String STATUS_SCHEDULED = "scheduled";
    public static final String STATUS_RETRY = "Retry";
    public static final String STATUS_UPLOADING_INSPECTION = "UploadingInspection";

    /**
     * This status value contains a space, so it must be matched exactly as written.
     */
    public static final String STATUS_INSPECTION_DONE = "Inspection Done";

    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_UPLOADED = "Uploaded";

    public static final String STATUS_DELETED = "Deleted";
    public static final String STATUS_ARCHIVED = "Archived";
    public static final String STATUS_TRASHED = "Trashed";

    // Data columns
    public static final String INSPECTION_ID = "inspection_id";
    /**
     * INSPECTOR_ID is defined but left out of columnNames, so a projection built from that array
     * does not return it.
     */
    public static final String INSPECTOR_ID = "inspector_id";
    public static final String TENANT_ID = "tenant_id";
    public static final String PROPERTY_REFERENCE = "property_reference";
    public static final String ADDRESS = "address";
    public static final String INSPECTION_DATE = "inspection_date";
    public static final String STATUS = "status";
    public static final String REPORTING_TYPE = "reporting_type";
    public static final String COMMENTS = "comments";
    public static final String TENANT_NAME = "tenant_name";
    public static final String TENANT_EMAIL = "tenant_email";
    public static final String TENANT_MOBILE = "tenant_mobile";
    public static final String TENANT_FIRST_NAME = "tenant_first_name";
    public static final String TENANT_LAST_NAME = "tenant_last_name";
    public static final String LANDLORD_NAME = "landlord_name";
    public static final String LANDLORD_EMAIL = "landlord_email";
    public static final String LANDLORD_MOBILE = "landlord_mobile";
    public static final String TYPE = "type";
    public static final String TENANT_SIGNED = "tenant_signed";
    public static final String LANDLORD_SIGNED = "landlord_signed";

    public static final String INSPECTION_UUID = "inspection_uuid";
    public static final String INSPECTOR_UUID = "inspector_uuid";
    public static final String PROPERTY_UUID = "property_uuid";

    /**
     * Date changes and status syncs get their own timestamp columns, kept apart from last_mod and
     * last_sync.
     */
    public static final String INSPECTION_DATE_CHANGED_ON = "inspection_date_changed_on";
    public static final String INSPECTION_STATUS_CHANGE_SYNCED_ON = "inspection_status_change_synced_on";
    // The date on which the inspections record has been updated
    public static final String UPDATED_ON = "last_mod";
    // The date on which the inspections record has been synced to the server.
    public static final String SYNCED_ON = "last_sync";
    /**
     * Appears in columnNames alongside last_mod and last_sync, whereas the image table uses
     * updated_on for the modification time.
     */
    public static final String DELETED_ON = "deleted_on";

    /**
     * Lists 27 column constants. Used as a query projection, it returns them in this order, and
     * package-private access limits it to classes in this package.
     */
    static String[] columnNames = {
            INSPECTION_ID, INSPECTION_UUID, INSPECTOR_UUID, PROPERTY_UUID, PROPERTY_REFERENCE, ADDRESS, INSPECTION_DATE, REPORTING_TYPE,
            TYPE, STATUS, COMMENTS, TENANT_ID, TENANT_NAME, TENANT_FIRST_NAME, TENANT_LAST_NAME, TENANT_EMAIL, TENANT_MOBILE, TENANT_SIGNED, LANDLORD_NAME, LANDLORD_EMAIL,
            LANDLORD_MOBILE, LANDLORD_SIGNED, INSPECTION_DATE_CHANGED_ON, INSPECTION_STATUS_CHANGE_SYNCED_ON,
            UPDATED_ON, SYNCED_ON, DELETED_ON
    };

}
