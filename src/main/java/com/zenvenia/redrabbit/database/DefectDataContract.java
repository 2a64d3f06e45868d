package com.zenvenia.redrabbit.database;

/**
 * This class is a data contract for the Defect data and used when
 * creating the Defect data table & for retrieving information from
 * the table. This class and all its constants here are defined
 * for the Defect so that we can have only one copy for reference.
 */
abstract public class DefectDataContract {
    /**
     * Both onCreate and the ALTER TABLE steps in DatabaseHelper use these values. Changing one
     * here does not rename the column in existing databases.
     */
    public static final String TABLE_NAME = "defect";
    public static final String DEFECT_UUID = "defect_uuid";
    public static final String INSPECTION_UUID = "inspection_uuid";
    public static final String PROPERTY_UUID = "property_uuid";
    public static final String ITEM = "item";
    public static final String LOCATION = "location";
    public static final String DESCRIPTION = "description";
    public static final String STATUS = "status";
    public static final String CAUSE = "cause";
    public static final String COMMENTS = "comments";
    public static final String ACTION_DEFECT = "action_defect";
    public static final String CREATED_ON = "created_on";
    /**
     * The column is named last_sync, and UPDATED_ON maps to last_mod, not to names matching the
     * constants.
     */
    public static final String SYNCED_ON = "last_sync";
    public static final String UPDATED_ON = "last_mod";
    public static final String UPLOADING = "uploading";
    public static final String ORIGIN = "origin";
    public static final String INSPECTION_DATE = "inspection_date";

    /**
     * These values are not column names and do not appear in any table definition.
     */
    public static final String DEFECT_BUNDLE = "DefectBundle";

    public static final String FILTER_ALL = "ALL";
    public static final String FILTER_NEW = "NEW";
    public static final String FILTER_OLD = "OLD";
    public static final String FILTER_UPLOAD = "UPLOAD";
}
