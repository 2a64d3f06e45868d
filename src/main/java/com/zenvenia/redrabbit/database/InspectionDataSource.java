/*
 * Reads and writes inspection rows in the local SQLite database, together with the defect, image,
 * checklist, signature, property and upload rows tied to them. A caller builds it with a Context,
 * which fixes the helper and the signed-in inspector's UUID. The caller must then call open before
 * any query, because every method uses the database handle that open sets. Each query that returns
 * inspections passes its cursor through readInspections, which builds Inspection objects, closes
 * the cursor and, for uploading or retrying inspections, attaches upload progress from
 * ItemUploadDataSource. The writes are status changes, sync-time stamps, merges of downloaded
 * copies, and cascading deletes keyed either by numeric id or by UUID.
 */
package com.zenvenia.redrabbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Property;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class InspectionDataSource {

    private static final String TAG = LogUtils.makeLogTag("InspectionData");

    /**
     * Null until open is called; every query and write below dereferences it.
     */
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;
    private Context context;
    /**
     * Read once in the constructor and used as the filter by getInspection, getInspectionsList and
     * removeInspection, so a later change of inspector needs a new instance. When it is null,
     * getInspection returns null and getInspectionsList returns an empty list.
     */
    private String inspectorUuid;

    public InspectionDataSource(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
        this.inspectorUuid = UserUtils.getInspectorUuid(context);
    }

    /**
     * Must run before any other method here; calling it again just reassigns the handle from the
     * same helper.
     */
    public void open() { database = dbHelper.getWritableDatabase(); }

    /**
     * Closes the helper, not the database field, which keeps its old reference.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Sets status Archived and stamps deleted_on on every row with this inspection UUID except
     * those owned by excludeInspectorUUID, so that inspector's copy is left as it was. SQL != is
     * never true against a NULL inspector_uuid, so rows with no inspector are left untouched as
     * well.
     */
    public void archiveInspection(String inspectionUUID, String excludeInspectorUUID, long archiveDate) {
        ContentValues values = new ContentValues();
        values.put("status", "Archived");
        values.put("deleted_on", archiveDate);
        String where = "inspection_uuid=? AND inspector_uuid!=?";
        String args[] = new String[] {inspectionUUID, excludeInspectorUUID};
        database.update("inspection", values, where, args);
    }

    /**
     * Returns false when the inspection table is empty. Otherwise it returns true as soon as an
     * inspection, defect or image has a NULL or empty UUID, checking in that order and stopping at
     * the first hit.
     */
    public boolean checkIfUpdateIsNecessary() {
        // if there are no inspections, no update is needed
        long numInspections = DatabaseUtils.queryNumEntries(database, "inspection");
        if (numInspections == 0) {
            return false;
        }
        else {
            // if there's an inspection with a null UUID, force update
            long num = DatabaseUtils.queryNumEntries(database, "inspection",
                    "inspection_uuid IS NULL OR inspection_uuid=''", null);
            if (num > 0) {
                return true;
            }
            else {
                // check defects
                num = DatabaseUtils.queryNumEntries(database, "defect",
                        "defect_uuid IS NULL OR defect_uuid=''", null);
                if (num > 0) {
                    return true;
                }
                else {
                    // check photos
                    num = DatabaseUtils.queryNumEntries(database, "image",
                            "photo_uuid IS NULL OR photo_uuid=''", null);
                    if (num > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns INTEGRITY_CONFIRMED if none of the inspection's defects or photos lack a UUID,
     * otherwise INTEGRITY_BAD
     */
    public int checkInspectionIntegrity(Inspection inspection) {
        // Only NULL UUIDs for this numeric inspection id are counted here; empty strings are not.
        // For example, 0 defects and 2 photos without a UUID sum to 2, giving INTEGRITY_BAD.
        long numDefects = DatabaseUtils.queryNumEntries(database, "defect",
                "inspection_id=? AND defect_uuid IS NULL",
                new String[] { String.valueOf(inspection.getInspectionID()) });
        long numPhotos = DatabaseUtils.queryNumEntries(database, "image",
                "inspection_id=? AND photo_uuid IS NULL",
                new String[]{String.valueOf(inspection.getInspectionID())});
        return (numDefects + numPhotos <= 0) ? Inspection.INTEGRITY_CONFIRMED : Inspection.INTEGRITY_BAD;
    }

    /**
     * With CONFLICT_IGNORE, a row that breaks a constraint is skipped without error. The insert's
     * result, including the new row id, is discarded and the same object is returned unchanged.
     */
    public Inspection create(Inspection inspection) {
        ContentValues values = inspection.getContentValues();
        database.insertWithOnConflict("inspection", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        return inspection;
    }

    public void delete(long inspectionID) {
        // Ids of zero or less do nothing. Child rows are removed by numeric inspection_id, and
        // checklist areas and items are not touched, unlike removeInspection, which keys on the
        // UUID.
        if (inspectionID > 0) {
            // remove from inspection list
            database.delete("inspection", "inspection_id=?",
                    new String[] { String.valueOf(inspectionID) });
            // remove all defects, images and signatures
            database.delete("defect", "inspection_id=?",
                    new String[]{String.valueOf(inspectionID)});
            database.delete("image", "inspection_id=?",
                    new String[]{String.valueOf(inspectionID)});
            database.delete(SignatureDataContract.TABLE_NAME, "inspection_id=?",
                    new String[]{String.valueOf(inspectionID)});
        }
    }

    /**
     * Uses the inspector UUID passed in, not the cached field. Both 'Allocated' and lowercase
     * 'scheduled' are listed because SQLite's = on text is case-sensitive by default. Results are
     * sorted by inspection date, earliest first.
     */
    public List<Inspection> getAllocatedInspections(String inspectorUuid) {
        Cursor cursor = database.query("inspection", InspectionDataContract.columnNames,
                "inspector_uuid=? AND (status=? OR status=?)",
                new String[]{inspectorUuid, "Allocated", "scheduled"},
                null, null, "inspection_date ASC");
        return readInspections(cursor);
    }

    /**
     * Returns a single inspection or Null
     */
    public Inspection getInspection(String uuid) {
        List<Inspection> inspections;
        Inspection inspection = null;
        // Both UUIDs are required; if either is null the query is skipped and null is returned. If
        // several rows match, the first one read is returned.
        if (uuid != null && inspectorUuid != null) {
            String query = "SELECT * FROM inspection WHERE inspector_uuid=? AND inspection_uuid=?";
            Cursor cursor = database.rawQuery(query, new String[]{inspectorUuid, uuid});
            inspections = readInspections(cursor);
            if (inspections != null && inspections.size() > 0) {
                inspection = inspections.get(0);
            }
        }
        return inspection;
    }

    public long getInspectionDate(String inspectionUUID) {
        // Returns -1 when the UUID is null or when the query does not match exactly one row.
        long inspectionDate = -1;
        if (inspectionUUID != null) {
            String query = "SELECT inspection_date FROM inspection WHERE inspector_uuid=? AND inspection_uuid=?";
            // Reads the inspector UUID again from UserUtils instead of using the field captured in
            // the constructor.
            Cursor cursor = database.rawQuery(query, new String[]{UserUtils.getInspectorUuid(context), inspectionUUID});
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                inspectionDate = cursor.getLong(cursor.getColumnIndex("inspection_date"));
            }
            cursor.close();
        }
        return inspectionDate;
    }

    /**
     * Returns the scheduled inspections, or otherwise all the other ones,
     * optionally filtered by property reference
     */
    public List<Inspection> getInspectionsList(@NonNull String requiredList, @Nullable String searchText) {
        if (inspectorUuid == null) {
            return new ArrayList<>();
        }

        // In the non-scheduled clause below, AND binds tighter than OR inside the parentheses. A
        // row therefore matches when its status is none of the five listed, or when its deleted_on
        // is positive, which brings archived, deleted and trashed rows into this list.
        String where;
        List<String> args = new ArrayList<>();
        // 'Scheduled' is compared ignoring case, and any other value selects the second list. The
        // scheduled list keeps rows with deleted_on of zero or less that are Allocated and have
        // either been synced once or been modified after the last sync, plus all Retry, scheduled
        // and UploadingInspection rows.
        if ("Scheduled".equalsIgnoreCase(requiredList)) {
            where = "inspector_uuid=? AND deleted_on<= 0 AND " +
            "((status='Allocated' AND last_sync>0) OR " +
            "(status='Allocated' AND last_mod>last_sync) OR " +
            "status='Retry' OR " +
            "status='scheduled' OR " +
            "status='UploadingInspection')";
        }
        else {
            where = "inspector_uuid=? AND (" +
                    "status!='scheduled' AND " +
                    "status!='Allocated' AND " +
                    "status!='Retry' AND " +
                    "status!='UploadingInspection' AND " +
                    "status!='Trashed' OR " +
                    "deleted_on> 0)";
        }
        // add in a clause for searching based on property reference
        args.add(inspectorUuid);
        // Percent signs are stripped so that a typed % is not a wildcard, then the text is
        // trimmed, lowercased and wrapped in %. For example, ' 12%B ' becomes '%12b%'.
        if (searchText != null && !searchText.isEmpty()) {
            searchText = searchText.replace("%", "");
            searchText = searchText.trim().toLowerCase();
            where += " AND property_reference LIKE ?";
            args.add("%" + searchText + "%");
        }
        // Arguments bind in the order of the placeholders: inspector UUID first, then the search
        // pattern when there is one.
        return queryInspections(where, args.toArray(new String[0]));
    }

    /**
     * Fetches inspections whose status has changed (ie. no longer allocated) and not synced
     */
    public List<Inspection> getInspectionsToSyncStatus(String inspectorUuid) {
        // An inspection_status_change_synced_on of zero or less marks a status change that has not
        // been synced. updateInspectionSyncStatus sets it to the current time, which takes the row
        // out of this result, and resetInspectionSyncStatus sets it back to 0, which returns the
        // row.
        String query = "SELECT * FROM inspection WHERE inspector_uuid=? AND " +
                "inspection_status_change_synced_on<=0 AND " +
                "status!='Allocated'";
        Cursor cursor = database.rawQuery(query, new String[] { inspectorUuid });
        return readInspections(cursor);
    }

    /**
     * Fetches a list of inspections whose inspection date has changed
     * but have yet to be synced
     */
    public List<Inspection> getInspectionsToSyncDate(String inspectorUuid) {
        // Unlike getInspectionsToSyncStatus, a null UUID returns an empty list at once. A positive
        // inspection_date_changed_on marks a date change that has not been synced.
        if (inspectorUuid == null) {
            return new ArrayList<>();
        }
        String query = "SELECT * FROM inspection WHERE inspector_uuid=? AND inspection_date_changed_on>0";
        Cursor cursor = database.rawQuery(query, new String[] { inspectorUuid });
        return readInspections(cursor);
    }

    /**
     * Return a single property by UUID
     */
    public Property getProperty(String propertyUuid) {
        // Passing null as the column list selects every column, which the constructor below reads
        // by name. Only the first matching row is used, and null is returned when none match.
        Cursor cursor = database.query(PropertyDataContract.TABLE_NAME, null,
                PropertyDataContract.PROPERTY_UUID + "=?",
                new String[] { propertyUuid }, null, null, null);
        Property property = null;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            property = new Property(cursor.getString(cursor.getColumnIndex(PropertyDataContract.PROPERTY_UUID)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.INSPECTOR_UUID)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.SOURCE)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.PROPERTY_REFERENCE)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_LINE_1)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_LINE_2)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_LINE_3)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_CITY)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_PROVINCE)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_POSTAL_CODE)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.ADDRESS_COUNTRY)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.LANDLORD_FIRST_NAME)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.LANDLORD_LAST_NAME)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.LANDLORD_EMAIL)),
                    cursor.getString(cursor.getColumnIndex(PropertyDataContract.LANDLORD_MOBILE)),
                    cursor.getLong(cursor.getColumnIndex(PropertyDataContract.CREATED_ON)),
                    cursor.getLong(cursor.getColumnIndex(PropertyDataContract.UPDATED_ON)),
                    cursor.getLong(cursor.getColumnIndex(PropertyDataContract.SYNCED_ON)));
        }
        cursor.close();
        return property;
    }

    /**
     * Merges a server copy into the local table. The first update overwrites the local row only
     * when its last_mod is older than the server's updatedOn; for example, local 400 against
     * server 500 is overwritten. When that update changes nothing, the inspection is inserted if
     * no row has its UUID, and otherwise takes the fallback update below.
     */
    public Inspection insertFromDownload(Inspection inspection) {
        // Update the inspection that matches the UUID and whose last modified time is older than the server's
        String where = "inspection_uuid=?" + " AND " +
                "last_mod<?";
        String[] whereArgs = new String[] { inspection.getInspectionUUID(), String.valueOf(inspection.getUpdatedOn()) };
        long affected = database.update("inspection", inspection.getContentValues(),
                where, whereArgs);
        // couldn't find matching inspection using the UUID - check if inspection exists at all.
        if (affected <= 0) {
            // if no inspection exists at all, insert the inspection
            if (!inspectionExists(inspection.getInspectionUUID())) {
                // The insert path returns the argument itself and does not re-read the row.
                return create(inspection);
            }
            else {
                // Reached when the row exists but is not older, for example local 600 against
                // server 500. The row is still overwritten, but without the comments column, so
                // the local comments are kept.
                ContentValues values = inspection.getContentValues();
                values.remove("comments");
                where = "inspection_uuid=?";
                affected = database.update("inspection", values, where,
                        new String[] { inspection.getInspectionUUID() });
            }
        }
        // Re-reads through getInspection, which filters by the cached inspector UUID, so this
        // returns null when the row belongs to another inspector or the field is null.
        return getInspection(inspection.getInspectionUUID());
    }

    /**
     * Update the inspection
     */
    public void insertInspectionWithUUIDUpdate(Inspection inspection) {
        // Updates by numeric id and drops comments and inspection_date from the values, so the
        // stored comments and date stay as they are. Defect and image rows with the same numeric
        // id then receive the inspection and property UUIDs, which lets UUID-keyed code such as
        // removeInspection and setUploadStats find them.
        ContentValues values = inspection.getContentValues();
        values.remove("comments");
        values.remove("inspection_date");
        database.update("inspection", values, "inspection_id=?",
                new String[] { String.valueOf(inspection.getInspectionID()) });

        // update the checklist item defects that match the inspection id to have the same inspectionUuid
        // TODO: more generic way of doing this?
        ContentValues tempValues = new ContentValues();
        tempValues.put("inspection_uuid", inspection.getInspectionUUID());
        tempValues.put("property_uuid", inspection.getPropertyUUID());
        database.update("defect", tempValues, "inspection_id=?",
                new String[] { String.valueOf(inspection.getInspectionID()) });

        tempValues = new ContentValues();
        tempValues.put("inspection_uuid", inspection.getInspectionUUID());
        tempValues.put("property_uuid", inspection.getPropertyUUID());
        database.update("image", tempValues, "inspection_id=?",
                new String[] { String.valueOf(inspection.getInspectionID()) });
    }

    /**
     * Updates or inserts a property into the database
     */
    public void insertOrUpdateProperty(Property property) {
        // Looks the property up by UUID first. The update then filters on the stored row's UUID,
        // which equals the argument's because the lookup matched on it.
        Property dbProperty = getProperty(property.getPropertyUUID());
        if (dbProperty == null) {
            database.insert(PropertyDataContract.TABLE_NAME, null,
                    property.getContentValues());
        }
        else {
            database.update(PropertyDataContract.TABLE_NAME, property.getContentValues(),
                    PropertyDataContract.PROPERTY_UUID + "=?", new String[]{dbProperty.getPropertyUUID()});
        }
    }

    /**
     * Returns true if any area, item, photo or signature of the inspection changed after the timestamp
     */
    public boolean inspectionUpdatedAfter(String inspectionUUID, long timestamp) {
        // Checks checklist areas, checklist items, images and signatures in that order and returns
        // at the first table with a later change; for signatures it compares signed_on instead of
        // updated_on. The comparison is strict, so a change stamped exactly at timestamp does not
        // count.
        long entries;
        String selection = "inspection_uuid=? AND updated_on>?";
        String[] selectionArgs = new String[] {inspectionUUID, String.valueOf(timestamp)};
        entries = countEntries("checklist_area", selection, selectionArgs);
        if (entries > 0) {
            return true;
        }
        else {
            selection = "inspection_uuid=? AND updated_on>?";
            selectionArgs = new String[] {inspectionUUID, String.valueOf(timestamp)};
            entries =  countEntries("checklist_item", selection, selectionArgs);
            if (entries > 0) {
                return true;
            }
            else {
                selection = "inspection_uuid=? AND updated_on>?";
                selectionArgs = new String[] {inspectionUUID, String.valueOf(timestamp)};
                entries =  countEntries("image", selection, selectionArgs);
                if (entries > 0) {
                    return true;
                }
                else {
                    selection = SignatureDataContract.INSPECTION_UUID + "=? AND " + SignatureDataContract.SIGNED_ON + ">?";
                    selectionArgs = new String[] {inspectionUUID, String.valueOf(timestamp)};
                    entries =  countEntries(SignatureDataContract.TABLE_NAME, selection, selectionArgs);
                    return(entries > 0);
                }
            }
        }
    }

    /**
     * Unlike archiveInspection, this marks every row with the UUID, whoever owns it.
     */
    public void markInspectionAsDeleted(String inspectionUUID, long deleteDate) {
        ContentValues values = new ContentValues();
        values.put("status", "Deleted");
        values.put("deleted_on", deleteDate);
        String where = "inspection_uuid=?";
        String args[] = new String[] {inspectionUUID};
        database.update("inspection", values, where, args);
    }

    public void markInspectionAsTrashed(String inspectionUUID) {
        ContentValues values = new ContentValues();
        // A positive deleted_on excludes the row from the scheduled list of getInspectionsList and
        // admits it to the other list through its deleted_on>0 branch.
        long deleteDate = System.currentTimeMillis();
        values.put("deleted_on", deleteDate);
        values.put("status", "Trashed");
        String where = "inspection_uuid=?";
        String args[] = new String[] {inspectionUUID};
        database.update("inspection", values, where, args);
    }

    /**
     * Updates the inspection's status synced on
     */
    public void updateInspectionSyncStatus(String inspectionUUID) {
        ContentValues values = new ContentValues();
        long currentTimeStamp = System.currentTimeMillis();
        values.put("inspection_status_change_synced_on", currentTimeStamp);
        database.update("inspection", values, "inspection_uuid=?",
                new String[]{inspectionUUID});
    }

    public void removeInspection(String inspectionUUID) {
        String where = "inspector_uuid=? AND inspection_uuid=?";
        String args[] = new String[] {inspectorUuid, inspectionUUID};
        // The inspection row is deleted only if it belongs to the cached inspector. Child rows
        // with the UUID are removed only when that delete hit at least one row, so if the
        // inspection row is owned by someone else, no child rows are deleted.
        int affected = database.delete("inspection", where, args);
        if (affected > 0) {
            database.delete("checklist_area", "inspection_uuid=?",
                    new String[]{inspectionUUID});
            database.delete("checklist_item", "inspection_uuid=?",
                    new String[]{inspectionUUID});
            database.delete("defect", "inspection_uuid=?",
                    new String[]{inspectionUUID});
            database.delete("image", "inspection_uuid=?",
                    new String[]{inspectionUUID});
            database.delete(SignatureDataContract.TABLE_NAME, SignatureDataContract.INSPECTION_UUID + "=?",
                    new String[]{inspectionUUID});
        }
    }

    /**
     * Reset the inspection status to retry, unless it is already retrying or completed
     */
    public void resetInspectionStatus(String inspectionUUID) {
        // Arguments bind in order: the UUID, then the two statuses that are left unchanged.
        String[] args = new String[] {inspectionUUID, "Retry", "Completed"};
        ContentValues values = new ContentValues();
        values.put("status", "Retry");
        database.update("inspection", values,
                "inspection_uuid=? AND " +
                        "status!=? AND " +
                        "status!=?", args);
    }

    /**
     * Reset the inspection status synced time - inspection is now considered 'not synced'
     */
    public void resetInspectionSyncStatus(String inspectionUUID) {
        ContentValues values = new ContentValues();
        values.put("inspection_status_change_synced_on", 0);
        database.update("inspection", values, "inspection_uuid=?",
                new String[] { inspectionUUID });
    }

    /**
     * Writes every column from getContentValues to all rows with this UUID, including comments and
     * inspection_date, which insertInspectionWithUUIDUpdate leaves out.
     */
    public Inspection update(Inspection inspection) {
        String where = "inspection_uuid=?";
        String args[] = new String[]{inspection.getInspectionUUID()};
        ContentValues values = inspection.getContentValues();
        database.update("inspection", values, where, args);
        return inspection;
    }

    /**
     * The query parameter is a WHERE clause, not full SQL. Only the columns in
     * InspectionDataContract.columnNames are fetched, and readInspections reads its columns by
     * name from this set.
     */
    private List<Inspection> queryInspections(String query, String[] args) {
        Cursor cursor = database.query("inspection", InspectionDataContract.columnNames,
                query, args, null, null, "inspection_date ASC");
        return readInspections(cursor);
    }

    /**
     * Reads and closes the cursor, and returns an empty list, never null, when there are no rows.
     * moveToNext starts before the first row, so the loop visits each row exactly once.
     */
    private List<Inspection> readInspections(Cursor cursor) {
        List<Inspection> inspections = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Inspection inspection = new Inspection(
                        cursor.getLong(cursor.getColumnIndex("inspection_id")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspector_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid"))
                );
                inspection.setPropertyReference(cursor.getString(cursor.getColumnIndex("property_reference")));
                inspection.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                inspection.setInspectionDate(cursor.getLong(cursor.getColumnIndex("inspection_date")));
                inspection.setReportingType(cursor.getString(cursor.getColumnIndex("reporting_type")));
                inspection.setType(cursor.getString(cursor.getColumnIndex("type")));
                inspection.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                inspection.setComments(cursor.getString(cursor.getColumnIndex("comments")));
                inspection.setTenantId(cursor.getLong(cursor.getColumnIndex("tenant_id")));
                inspection.setTenantName(cursor.getString(cursor.getColumnIndex("tenant_name")));
                inspection.setTenantFirstName(cursor.getString(cursor.getColumnIndex("tenant_first_name")));
                inspection.setTenantLastName(cursor.getString(cursor.getColumnIndex("tenant_last_name")));
                inspection.setTenantEmail(cursor.getString(cursor.getColumnIndex("tenant_email")));
                inspection.setTenantMobile(cursor.getString(cursor.getColumnIndex("tenant_mobile")));
                inspection.setLandlordName(cursor.getString(cursor.getColumnIndex("landlord_name")));
                inspection.setLandlordEmail(cursor.getString(cursor.getColumnIndex("landlord_email")));
                inspection.setLandlordMobile(cursor.getString(cursor.getColumnIndex("landlord_mobile")));
                inspection.setDateChangedOn(cursor.getLong(cursor.getColumnIndex("inspection_date_changed_on")));
                inspection.setInspectionStatusSyncedOn(cursor.getLong(cursor.getColumnIndex("inspection_status_change_synced_on")));
                inspection.setUpdatedOn(cursor.getLong(cursor.getColumnIndex("last_mod")));
                inspection.setSyncedOn(cursor.getLong(cursor.getColumnIndex("last_sync")));
                inspection.setDeletedOn(cursor.getLong(cursor.getColumnIndex("deleted_on")));
                // needsUUIDS drives the same scale that checkInspectionIntegrity returns.
                inspection.setDataIntegrity((inspection.needsUUIDS()) ? Inspection.INTEGRITY_BAD : Inspection.INTEGRITY_CONFIRMED);
                // Only inspections in UploadingInspection or Retry status get their upload record
                // and progress counts attached; all others get null.
                UploadContract upload = (inspection.isStatus("UploadingInspection", "Retry")) ?
                        loadUpload(inspection.getInspectionUUID()) : null;
                inspection.setUploadContract(upload);
                inspections.add(inspection);
            }
        }
        cursor.close();
        return inspections;
    }

    private long countEntries(String table, String where, String[] selectionArgs) {
        return DatabaseUtils.queryNumEntries(database, table, where, selectionArgs);
    }

    /**
     * Counts rows for every inspector, not only the cached one.
     */
    private boolean inspectionExists(String inspectionUUID) {
        long count = countEntries("inspection",
                "inspection_uuid=?",
                new String[] {inspectionUUID});
        return (count > 0);
    }

    /**
     * Creates and opens a new ItemUploadDataSource on each call, so readInspections does this once
     * for every uploading or retrying row it reads.
     */
    private UploadContract loadUpload(String inspectionUUID) {
        ItemUploadDataSource uploadDataSource = new ItemUploadDataSource(context);
        uploadDataSource.open();
        return uploadDataSource.getExistingUpload(inspectionUUID);
    }
}
