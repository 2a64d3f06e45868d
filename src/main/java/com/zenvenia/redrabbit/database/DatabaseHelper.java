/*
 * Creates and migrates the app's local SQLite database of inspections, properties, defects,
 * images, signatures, upload records and checklists. Callers obtain one shared helper through
 * getInstance. The Android open-helper base class then calls onCreate when the database file does
 * not exist yet, and onUpgrade when the stored schema version is lower than DATABASE_VERSION.
 * onCreate builds the current schema in one pass. onUpgrade applies version-gated blocks in
 * ascending order, so a database at any older version is brought forward step by step. Defect
 * column names come from DefectDataContract so that code querying the defect table can use the
 * same constants.
 */
package com.zenvenia.redrabbit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class is a helper class for the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file the base class opens for this app; changing it would leave
     * existing data behind in the old file and start a fresh, empty database through onCreate.
     */
    private static final String DATABASE_NAME = "inspections.db";
    /**
     * Schema version written into the database; when a device's stored version is lower, the base
     * class calls onUpgrade with that old value, so a version 10 database runs the < 11 and < 12
     * blocks. Raising it needs a new block in onUpgrade and the matching change in onCreate, so
     * new installs and upgraded ones end up with the same tables.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Lazily created shared helper; it is only assigned inside the synchronized getInstance, so
     * every caller shares one helper and the database it opens.
     */
    private static DatabaseHelper instance = null;

    /**
     * Private constructor for this helper class. This constructor is
     * invoked when an instance of the class is created. This is needed
     * for use when a single instance of class needs to be created and
     * shared across our app.
     *
     * @param context The context to use in contructing the database helper
     */
    private DatabaseHelper(Context context) {
        // Passes a null cursor factory so the default cursors are used; the database file is not
        // opened here but on the first getReadableDatabase or getWritableDatabase call, which is
        // when onCreate or onUpgrade run.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Method that returns an instance of this class by guaranteeing
     * that only one instance of this database helper is returned
     * throughout the app.
     *
     * @param context The context to use in contructing the database helper
     * @return An instance of the database helper class
     */
    static public synchronized DatabaseHelper getInstance(Context context) {
        // Synchronizing on the class makes this check-then-create atomic, so two threads calling
        // at the same moment cannot build two helpers.
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // does not hold on to an activity that was passed in; once the instance exists, the
            // context given by later calls is ignored.
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * This method is used by Android superclass to create the required
     * tables in the database.
     *
     * @param sqLiteDatabase The database to apply the table structure to.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Inspection rows carry both numeric ids and uuid text keys for the inspection, property
        // and inspector; no primary key is declared, so rows are told apart only by SQLite's
        // implicit rowid. Date and sync markers such as inspection_date, last_sync and deleted_on
        // are INTEGER columns.
        sqLiteDatabase.execSQL("CREATE TABLE inspection"
                + " ("
                + "inspection_id INTEGER,"
                + "inspection_uuid TEXT,"
                + "property_uuid TEXT,"
                + "inspector_uuid TEXT,"
                + "property_id INTEGER,"
                + "inspector_id INTEGER,"
                + "property_reference TEXT,"
                + "inspection_date INTEGER,"
                + "address TEXT,"
                + "type TEXT,"
                + "reporting_type TEXT,"
                + "comments TEXT,"
                + "status TEXT,"
                + "landlord_name TEXT,"
                + "landlord_email TEXT,"
                + "landlord_mobile TEXT,"
                + "landlord_signed TEXT,"
                + "tenant_id INTEGER,"
                + "tenant_first_name TEXT,"
                + "tenant_last_name TEXT,"
                + "tenant_name TEXT,"
                + "tenant_email TEXT,"
                + "tenant_mobile TEXT,"
                + "tenant_signed TEXT,"
                + "last_sync INTEGER,"
                + "last_mod INTEGER,"
                + "deleted_on INTEGER,"
                + "inspection_date_changed_on INTEGER,"
                + "inspection_status_change_synced_on INTEGER"
                + ")");

        // Property table for new installs; the < 12 block in onUpgrade creates it with the same
        // statement, so any edit here must be repeated there.
        sqLiteDatabase.execSQL("CREATE TABLE property"
                + " ("
                + "property_uuid TEXT,"
                + "inspector_uuid TEXT,"
                + "source TEXT,"
                + "property_reference TEXT,"
                + "address_line_1 TEXT,"
                + "address_line_2 TEXT,"
                + "address_line_3 TEXT,"
                + "city TEXT,"
                + "province TEXT,"
                + "postal_code TEXT,"
                + "country TEXT,"
                + "landlord_first_name TEXT,"
                + "landlord_last_name TEXT,"
                + "landlord_email TEXT,"
                + "landlord_mobile TEXT,"
                + "synced_on INTEGER,"
                + "updated_on INTEGER,"
                + "created_on"
                + ")");

        // Defect table built mostly from DefectDataContract constants, so code that queries by
        // those constants hits these columns; SYNCED_ON maps to last_sync and UPDATED_ON to
        // last_mod. AUTOINCREMENT makes defect_id grow steadily and never reuse the id of a
        // deleted row.
        sqLiteDatabase.execSQL("CREATE TABLE " + DefectDataContract.TABLE_NAME
                + " ("
                + "defect_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DefectDataContract.DEFECT_UUID + " TEXT,"
                + DefectDataContract.INSPECTION_UUID + " TEXT,"
                + DefectDataContract.PROPERTY_UUID + " TEXT,"
                + "backend_defect_id INTEGER,"
                + "inspection_id INTEGER,"
                + "property_id INTEGER,"
                + "inspector_id INTEGER,"
                + DefectDataContract.ITEM + " TEXT,"
                + DefectDataContract.LOCATION + " TEXT,"
                + DefectDataContract.DESCRIPTION + " TEXT,"
                + DefectDataContract.STATUS + " TEXT,"
                + DefectDataContract.CAUSE + " TEXT,"
                + DefectDataContract.COMMENTS + " TEXT,"
                + DefectDataContract.ORIGIN + " TEXT,"
                + DefectDataContract.ACTION_DEFECT + " INTEGER,"
                + DefectDataContract.INSPECTION_DATE + " INTEGER,"
                + DefectDataContract.CREATED_ON + " INTEGER,"
                + DefectDataContract.SYNCED_ON + " INTEGER,"
                + DefectDataContract.UPDATED_ON + " INTEGER,"
                + DefectDataContract.UPLOADING + " TEXT"
                + ")");

        // Image rows can point at a defect through defect_id and defect_uuid, or at a checklist
        // item and its area through the checklist columns. They keep the local photo_uri alongside
        // remote storage fields such as s3_bucket_name and s3_object_key.
        sqLiteDatabase.execSQL("CREATE TABLE image"
                + " ("
                + "photo_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "photo_uuid TEXT,"
                + "property_uuid TEXT,"
                + "defect_id INTEGER,"
                + "defect_uuid TEXT,"
                + "checklist_item_uuid TEXT,"
                + "checklist_item_area_uuid TEXT,"
                + "inspection_id INTEGER,"
                + "inspection_uuid TEXT,"
                + "property_id INTEGER,"
                + "inspector_id INTEGER,"
                + "backend_photo_id INTEGER,"
                + "backend_defect_id INTEGER,"
                + "photo_uri TEXT,"
                + "photo_name TEXT,"
                + "s3_photo_path TEXT,"
                + "s3_bucket_name TEXT,"
                + "s3_object_key TEXT,"
                + "s3_created_on INTEGER,"
                + "origin_uuid TEXT,"
                + "origin_inspection_uuid TEXT,"
                + "origin_inspection_type TEXT,"
                + "origin_inspection_date INTEGER,"
                + "created_on INTEGER,"
                + "updated_on INTEGER,"
                + "last_sync INTEGER,"
                + "deleted_on INTEGER"
                + ")");

        // Signature rows tie a signatory name and group to an inspection and inspector, with the
        // signature itself held as TEXT and signed_on as an INTEGER column.
        sqLiteDatabase.execSQL("CREATE TABLE signature"
                + " ("
                + "signature_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "inspection_id INTEGER,"
                + "inspector_id INTEGER,"
                + "signature_uuid INTEGER,"
                + "inspection_uuid INTEGER,"
                + "inspector_uuid INTEGER,"
                + "signatory_name TEXT,"
                + "signatory_group TEXT,"
                + "signature TEXT,"
                + "signed_on INTEGER"
                + ")");

        // upload_id is a TEXT primary key, so each upload record needs a distinct id and a plain
        // insert of an existing id fails; the < 5 upgrade block creates this table with the same
        // columns.
        sqLiteDatabase.execSQL("CREATE TABLE upload_contract"
                + " ("
                + "upload_id TEXT PRIMARY KEY ,"
                + "inspection_id INTEGER,"
                + "inspection_uuid TEXT,"
                + "upload_start_time INTEGER,"
                + "upload_end_time INTEGER,"
                + "upload_last_progress INTEGER,"
                + "upload_status INTEGER,"
                + "notification_sent INTEGER,"
                + "num_of_retries INTEGER"
                + ")");

        // Checklist areas are keyed by a text uuid; the < 7 upgrade block repeats this definition,
        // so changes must be made in both places.
        sqLiteDatabase.execSQL("CREATE TABLE checklist_area"
                + " ("
                + "uuid TEXT PRIMARY KEY ,"
                + "inspection_uuid TEXT,"
                + "origin_area_uuid TEXT,"
                + "origin_inspection_uuid TEXT,"
                + "property_ref TEXT,"
                + "sequence_number INTEGER,"
                + "name TEXT,"
                + "created_on INTEGER,"
                + "updated_on INTEGER,"
                + "synced_on INTEGER,"
                + "deleted_on INTEGER"
                + ")");

        // Checklist items are keyed by uuid and hold area_uuid and inspection_uuid as plain text
        // with no declared foreign key, so deleting an area row does not remove its items at the
        // database level.
        sqLiteDatabase.execSQL("CREATE TABLE checklist_item"
                + " ("
                + "uuid TEXT PRIMARY KEY ,"
                + "area_uuid TEXT,"
                + "inspection_uuid TEXT,"
                + "origin_item_uuid TEXT,"
                + "origin_inspection_uuid TEXT,"
                + "verified_on INTEGER,"
                + "verified TEXT,"
                + "item TEXT,"
                + "comments TEXT,"
                + "recommendation TEXT,"
                + "sequence_number INTEGER,"
                + "cleanliness TEXT,"
                + "functioning TEXT,"
                + "damage TEXT,"
                + "updated_on INTEGER,"
                + "created_on INTEGER,"
                + "synced_on INTEGER,"
                + "deleted_on INTEGER"
                + ")");

        // Default checklist data: sets keyed by uuid, and items below that refer to a set through
        // set_uuid and carry a sequence_number.
        sqLiteDatabase.execSQL("CREATE TABLE default_checklist_set"
                + " ("
                + "uuid TEXT PRIMARY KEY ,"
                + "company_id INTEGER,"
                + "name TEXT,"
                + "updated_on INTEGER"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE default_checklist_item"
                + " ("
                + "uuid TEXT PRIMARY KEY ,"
                + "set_uuid TEXT,"
                + "item TEXT,"
                + "sequence_number INTEGER,"
                + "updated_on INTEGER"
                + ")");
    }

    /**
     * The upgrade steps are independent if blocks rather than an else chain, so every block whose
     * condition covers oldVersion runs, in ascending order. For example, oldVersion 6 runs the <
     * 7, >= 5 && < 8, < 9, < 10, < 11 and < 12 blocks. The base class wraps this call in a
     * transaction, so a failing statement rolls back every step and the stored version stays at
     * oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only a version 1 database enters this block; no other block adds tenant_signed.
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("ALTER TABLE inspection"
                            + " ADD COLUMN tenant_signed TEXT"
            );
        }

        // Databases below 5 have no upload_contract, so the table is created with its full column
        // set, including inspection_uuid and upload_last_progress, which later blocks then avoid
        // adding again for these databases.
        if (oldVersion < 5) {
            sqLiteDatabase.execSQL("CREATE TABLE upload_contract"
                    + " ("
                    + "upload_id TEXT PRIMARY KEY ,"
                    + "inspection_id INTEGER,"
                    + "inspection_uuid TEXT,"
                    + "upload_start_time INTEGER,"
                    + "upload_end_time INTEGER,"
                    + "upload_last_progress INTEGER,"
                    + "upload_status INTEGER,"
                    + "notification_sent INTEGER,"
                    + "num_of_retries INTEGER"
                    + ")");

            sqLiteDatabase.execSQL("ALTER TABLE inspection"
                            + " ADD COLUMN landlord_signed TEXT"
            );

            // Uses the contract constants so the added column name matches the one onCreate
            // declares and the queries use.
            sqLiteDatabase.execSQL("ALTER TABLE " + DefectDataContract.TABLE_NAME
                            + " ADD COLUMN " + DefectDataContract.DEFECT_UUID + " TEXT"
            );

            sqLiteDatabase.execSQL("ALTER TABLE image"
                            + " ADD COLUMN photo_uuid TEXT"
            );

            sqLiteDatabase.execSQL("ALTER TABLE image"
                            + " ADD COLUMN defect_uuid TEXT"
            );

            sqLiteDatabase.execSQL("ALTER TABLE image"
                            + " ADD COLUMN s3_photo_path TEXT"
            );
        }

        // Adds uuid key columns to inspection, defect, image and signature. It runs after the < 5
        // block, so for a version 3 database the image table already has photo_uuid and
        // defect_uuid before these columns are added.
        if (oldVersion < 6) {
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN inspection_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN property_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN inspector_uuid TEXT");

            sqLiteDatabase.execSQL("ALTER TABLE " + DefectDataContract.TABLE_NAME + " ADD COLUMN " + DefectDataContract.INSPECTION_UUID + " TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE " + DefectDataContract.TABLE_NAME + " ADD COLUMN " + DefectDataContract.PROPERTY_UUID + " TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE " + DefectDataContract.TABLE_NAME + " ADD COLUMN " + DefectDataContract.ORIGIN + " TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE " + DefectDataContract.TABLE_NAME + " ADD COLUMN " + DefectDataContract.INSPECTION_DATE + " INTEGER");

            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN inspection_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN property_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN s3_bucket_name TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN s3_object_key TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN s3_created_on INTEGER");

            // Only version 5 databases need this column added. A database below 5 has just created
            // upload_contract with inspection_uuid in the < 5 block, and adding an existing column
            // again makes SQLite raise a duplicate column error, which would abort the whole
            // upgrade.
            if (oldVersion == 5) {
                sqLiteDatabase.execSQL("ALTER TABLE upload_contract ADD COLUMN inspection_uuid TEXT");
            }

            sqLiteDatabase.execSQL("ALTER TABLE signature ADD COLUMN signature_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE signature ADD COLUMN inspection_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE signature ADD COLUMN inspector_uuid TEXT");
        }

        // Creates the four checklist tables and adds the image and inspection columns that
        // onCreate defines for checklist links, reporting_type and deleted_on.
        if(oldVersion < 7){
            sqLiteDatabase.execSQL("CREATE TABLE checklist_area"
                    + " ("
                    + "uuid TEXT PRIMARY KEY ,"
                    + "inspection_uuid TEXT,"
                    + "origin_area_uuid TEXT,"
                    + "origin_inspection_uuid TEXT,"
                    + "property_ref TEXT,"
                    + "sequence_number INTEGER,"
                    + "name TEXT,"
                    + "created_on INTEGER,"
                    + "updated_on INTEGER,"
                    + "synced_on INTEGER,"
                    + "deleted_on INTEGER"
                    + ")");

            sqLiteDatabase.execSQL("CREATE TABLE checklist_item"
                    + " ("
                    + "uuid TEXT PRIMARY KEY ,"
                    + "area_uuid TEXT,"
                    + "inspection_uuid TEXT,"
                    + "origin_item_uuid TEXT,"
                    + "origin_inspection_uuid TEXT,"
                    + "verified_on INTEGER,"
                    + "verified TEXT,"
                    + "item TEXT,"
                    + "comments TEXT,"
                    + "recommendation TEXT,"
                    + "sequence_number INTEGER,"
                    + "cleanliness TEXT,"
                    + "functioning TEXT,"
                    + "damage TEXT,"
                    + "updated_on INTEGER,"
                    + "created_on INTEGER,"
                    + "synced_on INTEGER,"
                    + "deleted_on INTEGER"
                    + ")");

            sqLiteDatabase.execSQL("CREATE TABLE default_checklist_set"
                    + " ("
                    + "uuid TEXT PRIMARY KEY ,"
                    + "company_id INTEGER,"
                    + "name TEXT,"
                    + "updated_on INTEGER"
                    + ")");

            sqLiteDatabase.execSQL("CREATE TABLE default_checklist_item"
                    + " ("
                    + "uuid TEXT PRIMARY KEY ,"
                    + "set_uuid TEXT,"
                    + "item TEXT,"
                    + "sequence_number INTEGER,"
                    + "updated_on INTEGER"
                    + ")");

            // Gives images the links to a checklist item and its area, matching the checklist
            // tables created just above in this block.
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN checklist_item_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN checklist_item_area_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN updated_on INTEGER");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN deleted_on INTEGER");

            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN reporting_type TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN deleted_on INTEGER");
        }

        // Databases older than 5 got this column when upload_contract was created above
        if(oldVersion >= 5 && oldVersion < 8){
            sqLiteDatabase.execSQL("ALTER TABLE upload_contract ADD COLUMN upload_last_progress INTEGER");
        }

        // Each single-column step has its own version gate, so a database already at version 9
        // skips this one and only gets the < 10 column below.
        if(oldVersion < 9){
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN inspection_date_changed_on INTEGER");
        }

        if(oldVersion < 10){
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN inspection_status_change_synced_on INTEGER");
        }

        // The image origin columns and the data update below both run exactly once, for any
        // database older than version 11.
        if(oldVersion < 11){
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN origin_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN origin_inspection_uuid TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN origin_inspection_type TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE image ADD COLUMN origin_inspection_date INTEGER");

            // A data change rather than a schema change: every inspection whose status is exactly
            // 'Allocated' gets last_sync set to 1, overwriting whatever it held before, and all
            // other rows are left untouched.
            sqLiteDatabase.execSQL("UPDATE inspection SET last_sync=1 WHERE status='Allocated'");
        }

        // Final step up to version 12: creates the property table with the same statement as
        // onCreate, then adds the tenant id and name columns so upgraded inspection tables gain
        // the fields onCreate declares for them.
        if(oldVersion < 12){
            sqLiteDatabase.execSQL("CREATE TABLE property"
                    + " ("
                    + "property_uuid TEXT,"
                    + "inspector_uuid TEXT,"
                    + "source TEXT,"
                    + "property_reference TEXT,"
                    + "address_line_1 TEXT,"
                    + "address_line_2 TEXT,"
                    + "address_line_3 TEXT,"
                    + "city TEXT,"
                    + "province TEXT,"
                    + "postal_code TEXT,"
                    + "country TEXT,"
                    + "landlord_first_name TEXT,"
                    + "landlord_last_name TEXT,"
                    + "landlord_email TEXT,"
                    + "landlord_mobile TEXT,"
                    + "synced_on INTEGER,"
                    + "updated_on INTEGER,"
                    + "created_on"
                    + ")");

            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN tenant_id INTEGER");
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN tenant_first_name TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE inspection ADD COLUMN tenant_last_name TEXT");
        }
    }
}
