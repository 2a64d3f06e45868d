/*
 * Stores and queries defect rows in a local SQLite "defect" table, and also renames or removes the
 * per-location rows that represent areas. Callers build it, call open() to get the writable
 * database held in a field, and then use the other methods, which all work through that field.
 * Reads turn cursors into Defect or Area objects through private helpers that close each cursor.
 * The inspection-scoped reads drop defects whose inspection is dated after the current one,
 * looking those dates up in the inspection table. Download merges match a row by backend id first,
 * then fall back to a uuid check that overwrites an existing row only when its last_mod is older.
 */
package com.zenvenia.redrabbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DefectDataSource
{
    /**
     * Tag passed to every LogUtils call in this class.
     */
    private static final String TAG = LogUtils.makeLogTag("DefectData");

    private SQLiteOpenHelper dbHelper;
    /**
     * Null until open() runs; every query and write goes through this field, so open() must come
     * first.
     */
    private SQLiteDatabase database;
    private Context context;

    public DefectDataSource(Context context)
    {
        // The context is kept for the UserUtils.getInspectorUuid lookup in getInspectionDate.
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    public void open()
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        // Closes through the helper rather than the database field, which keeps its old reference;
        // call open() again before reusing the source.
        dbHelper.close();
    }

    public void create(Defect defect)
    {
        LogUtils.LOGI(TAG, defect.toString());

        // All columns come from the model's getContentValues, so the inserted row mirrors the
        // Defect as it is at call time.
        ContentValues values = defect.getContentValues();

        database.insert("defect", null, values);

    }

    public void update(Defect defect)
    {
        // Matches on defect_uuid and rewrites every column that getContentValues supplies; nothing
        // is inserted when no row matches.
        String whereClause = "defect_uuid=?";
        final String[] whereArgs = new String[]{defect.getDefectUUID()};

        ContentValues values = defect.getContentValues();

        database.update("defect", values, whereClause, whereArgs);
    }

    public void updateWithUUID(Defect defect)
    {
        LogUtils.LOGI(TAG, "Updating defect with uuid: " + defect.toString());

        // Matches on the server-side id rather than the uuid, so a downloaded defect replaces
        // whatever local row carries that backend id, with no last_mod check.
        String whereClause = "backend_defect_id=?";
        final String[] whereArgs = new String[]{String.valueOf(defect.getBackendDefectId())};
        ContentValues values = defect.getContentValues();

        long affected = database.update("defect", values, whereClause, whereArgs);

        LogUtils.LOGI(TAG, "Updated " + affected);

        // No local row has this backend id, so fall back to insertFromDownload, which checks by
        // uuid and then updates or inserts.
        if(affected == 0)
        {
            insertFromDownload(defect);
        }
    }

    /***
     * Remove a defect from local database
     *
     * @param defect local defect model
     */
    public void delete(Defect defect)
    {
        // Deletes every row with that uuid, regardless of property or inspection.
        String whereClause = "defect_uuid=?";
        final String[] whereArgs = new String[]{defect.getDefectUUID()};

        database.delete("defect", whereClause, whereArgs);
    }

    /**
     * Renames an area by rewriting the location of every row in the property that carries the old
     * name, defects included.
     */
    public void updateArea(String oldName, String newName, String propertyUuid)
    {
        LogUtils.LOGI(TAG, "Updating area " + oldName + ":" + newName + ":" + propertyUuid);

        ContentValues values = new ContentValues();
        values.put("location", newName);

        // NOCASE lets an old name of "Kitchen" match a stored "kitchen", and every matching row
        // takes newName exactly as given.
        String whereClause = "property_uuid=? AND location COLLATE NOCASE=?";
        final String[] whereArgs = new String[]{propertyUuid, oldName};
        int updated = database.update("defect", values, whereClause, whereArgs);

        // An empty old name also stands for rows stored with no location; those NULL rows are
        // renamed only when no row held the literal empty string.
        if(oldName.isEmpty() && updated <= 0)
        {
            whereClause = "property_uuid=? AND location IS NULL";
            final String[] nullLocationArgs = new String[]{propertyUuid};
            database.update("defect", values, whereClause, nullLocationArgs);
        }
    }

    public void removeArea(Area area)
    {
        // The defect_uuid=item term limits the delete to the area's own row, so the defects filed
        // under that location are left in place.
        String whereClause = "location COLLATE NOCASE=? AND " +
                "defect_uuid=item" +
                " AND property_uuid=?";
        final String[] whereArgs = new String[]{area.getName(), area.getPropertyUUID()};
        int deleted = database.delete("defect", whereClause, whereArgs);

        // Same NULL fallback as updateArea: an empty area name deletes the NULL-location area row
        // when nothing matched the empty string.
        if(area.getName().isEmpty() && deleted <= 0)
        {
            whereClause = "location IS NULL AND " +
                    "defect_uuid=item" +
                    " AND property_uuid=?";
            final String[] nullLocationArgs = new String[]{area.getPropertyUUID()};
            database.delete("defect", whereClause, nullLocationArgs);
        }
    }

    /**
     * Returns the distinct location names of an inspection's property in location order, narrowed
     * by the same ALL, NEW and OLD filters as the defect queries.
     */
    public List<String> findAllLocations(Inspection inspection, String filter)
    {
        List<String> locations = new ArrayList<>();

        // Collating the selected column with NOCASE makes the DISTINCT query treat names that
        // differ only in case as one entry.
        String[] columns = new String[]{"location COLLATE NOCASE"};

        String where = null;
        String[] whereArgs = null;

        if(filter.equalsIgnoreCase("ALL"))
        {
            whereArgs = new String[]{inspection.getPropertyUUID()};
            where = "property_uuid=?";
        }
        else if(filter.equalsIgnoreCase("NEW"))
        {
            whereArgs = new String[]{inspection.getPropertyUUID(), inspection.getInspectionUUID()};
            where = "property_uuid=? AND inspection_uuid=?";
        }
        else if(filter.equalsIgnoreCase("OLD"))
        {
            whereArgs = new String[]{inspection.getPropertyUUID(), inspection.getInspectionUUID()};
            where = "property_uuid=? AND inspection_uuid!=?";
        }

        Cursor cursor = database.query(true, "defect", columns, where, whereArgs, null, null, "location", null);

        // An empty result returns a fresh empty list; in both branches the cursor is closed before
        // returning.
        if(cursor.getCount() > 0)
        {
            while(cursor.moveToNext())
            {
                locations.add(cursor.getString(0));
            }

            cursor.close();

            return locations;
        }
        cursor.close();
        return new ArrayList<>();
    }

    /***
     * Get a list of defects for a particular area/location
     *
     * @param location area/location
     * @param filter defines what filter to use to get defects
     *
     * @return collection of defects
     */
    public List<Defect> getDefectsForLocation(Inspection inspection, @NonNull String location, String filter)
    {
        String selection = null;
        // NEW keeps this inspection's defects and OLD those of the property's other inspections.
        String byInspection = filter.equalsIgnoreCase("NEW") ? " AND inspection_uuid=?" : filter.equalsIgnoreCase("OLD") ? " AND inspection_uuid!=?" : "";

        // Both location queries leave out area rows and go through readDefectsForInspection, so
        // defects from later-dated inspections are dropped even under ALL.
        if(filter.equalsIgnoreCase("ALL") || !byInspection.isEmpty())
        {
            // An empty location selects defects with a NULL location, matching how updateArea and
            // removeArea treat an empty name.
            if(location.isEmpty())
            {
                selection = "SELECT * FROM defect WHERE property_uuid=? AND location IS NULL AND item!=defect_uuid" + byInspection + " ORDER BY location ASC";
                // Placeholders bind in the order property, then inspection; ALL binds only the
                // property uuid.
                String[] selectionArgs = byInspection.isEmpty() ? new String[]{inspection.getPropertyUUID()} : new String[]{inspection.getPropertyUUID(), inspection.getInspectionUUID()};
                Cursor cursor = database.rawQuery(selection, selectionArgs);
                return readDefectsForInspection(cursor, inspection);
            }
            else
            {
                selection = "SELECT * FROM defect WHERE property_uuid=? AND location COLLATE NOCASE=? AND item!=defect_uuid" + byInspection + " ORDER BY location ASC";
                // Here the location sits between them, e.g. NEW with "Roof" binds {propertyUUID,
                // "Roof", inspectionUUID}.
                String[] selectionArgs = byInspection.isEmpty() ? new String[]{inspection.getPropertyUUID(), location} : new String[]{inspection.getPropertyUUID(), location, inspection.getInspectionUUID()};

                Cursor cursor = database.rawQuery(selection, selectionArgs);

                return readDefectsForInspection(cursor, inspection);
            }
        }

        Cursor cursor = database.rawQuery(selection, null);
        return readDefectsForInspection(cursor, inspection);
    }

    /**
     * Lists one Area per distinct location of a property, with no inspection filter and area rows
     * included.
     */
    public List<Area> findAllLocations(@NonNull String propertyUuid)
    {
        LogUtils.LOGI(TAG, "Finding areas for: " + propertyUuid);

        // property_uuid is selected so readAreas can give each Area its property.
        String[] columns = new String[]{"location COLLATE NOCASE", "property_uuid"};
        String where = "property_uuid=?";

        final String[] whereArgs = new String[]{propertyUuid};

        Cursor cursor = database.query(true, "defect", columns, where, whereArgs, null, null, "location", null);

        return readAreas(cursor);
    }

    /***
     * Fetches all defects from the database that are for the active property
     * This excludes sections etc
     *
     * @param inspection active inspection
     *
     * @return collection of defects
     */
    public List<Defect> findAll(Inspection inspection, String filter)
    {
        // Each branch builds its own query and returns the list read from it.
        Cursor cursor = null;

        if(filter.equalsIgnoreCase("ALL"))
        {
            // A null or empty property uuid yields an empty list without querying.
            if(inspection.getPropertyUUID() != null && !inspection.getPropertyUUID().isEmpty())
            {
                String getAllDefectsQuery = "SELECT * FROM defect WHERE property_uuid=? AND item!=defect_uuid ORDER BY location ASC";
                String[] whereArgs = new String[]{inspection.getPropertyUUID()};
                cursor = database.rawQuery(getAllDefectsQuery, whereArgs);
                return readDefectsForInspection(cursor, inspection);
            }
            else
            {
                return new ArrayList<>();
            }

        }
        else if(filter.equalsIgnoreCase("NEW"))
        {
            // Like ALL, the NEW and OLD filters leave out area rows (item equals defect_uuid), but
            // they sort location descending. OLD also drops rows with a NULL inspection_uuid,
            // because != is not true for NULL.
            String getNewDefectsQuery = "SELECT * FROM defect WHERE property_uuid=? AND inspection_uuid=? AND item!=defect_uuid ORDER BY location DESC";
            String[] whereArgs = new String[]{inspection.getPropertyUUID(), inspection.getInspectionUUID()};

            cursor = database.rawQuery(getNewDefectsQuery, whereArgs);
            return readDefectsForInspection(cursor, inspection);
        }
        else if(filter.equalsIgnoreCase("OLD"))
        {
            String getOldDefectsQuery = "SELECT * FROM defect WHERE property_uuid=? AND inspection_uuid!=? AND item!=defect_uuid ORDER BY location DESC";
            String[] whereArgs = new String[]{inspection.getPropertyUUID(), inspection.getInspectionUUID()};

            cursor = database.rawQuery(getOldDefectsQuery, whereArgs);
            return readDefectsForInspection(cursor, inspection);
        }
        else if(filter.equalsIgnoreCase("UPLOAD"))
        {
            // Picks rows edited since their last sync (last_mod greater than last_sync): any from
            // this inspection, plus those from the property's other inspections created before
            // this inspection's date.
            String getDefectsToUpload = "SELECT * FROM defect WHERE (inspection_uuid=? AND last_mod>last_sync) " +
                    "OR (inspection_uuid!=? " +
                    "AND property_uuid=? " +
                    "AND created_on<? " +
                    "AND last_mod>last_sync);";

            // Arguments bind in placeholder order: the inspection uuid twice, the property uuid,
            // then the inspection date as text.
            String[] whereArgs = new String[]{String.valueOf(inspection.getInspectionUUID()), String.valueOf(inspection.getInspectionUUID()), String.valueOf(inspection.getPropertyUUID()), String.valueOf(inspection.getInspectionDate())};

            cursor = database.rawQuery(getDefectsToUpload, whereArgs);
            // Upload rows skip the inspection-date filter that the other branches apply.
            return readDefectsToUpload(cursor);
        }

        cursor = database.rawQuery(null, null);
        return readDefectsForInspection(cursor, inspection);
    }

    public void updateUUIDs(Inspection inspection)
    {
        // Null columns selects every column, which both read() and the defect_id lookup below
        // need.
        String[] columns = null;

        // Targets rows of the property, matched by its numeric property_id, that have no usable
        // uuid yet.
        String selection = "property_id=? AND (defect_uuid IS NULL OR " +
                "defect_uuid='')";

        String[] selectionArgs = new String[]{String.valueOf(inspection.getPropertyID())};
        Cursor cursor = database.query("defect", columns, selection, selectionArgs, null, null, null);

        // read() leaves the defect's row id unset, so the ids are taken from the rows first.
        List<String> rowIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            rowIds.add(cursor.getString(cursor.getColumnIndex("defect_id")));
        }
        // The id loop leaves the cursor past the last row, and read() advances with moveToNext, so
        // without rewinding to -1 it would return no defects. Both passes walk the rows in the
        // same order, so rowIds.get(i) is the id of defects.get(i).
        cursor.moveToPosition(-1);
        List<Defect> defects = read(cursor);

        LogUtils.LOGI(TAG, "Found " + defects.size());

        for(int i = 0; i < defects.size(); i++)
        {
            Defect defect = defects.get(i);
            // The property uuid is filled in as well, so the rewritten row is found by the
            // uuid-based queries.
            defect.setPropertyUUID(inspection.getPropertyUUID());
            String uuid = UUID.randomUUID().toString();
            defect.setUUID(uuid);

            ContentValues values = defect.getContentValues();
            String where = "defect_id=?";
            // Rows are updated by defect_id because the row's uuid is the value being replaced.
            final String[] whereArgs = new String[]{rowIds.get(i)};
            database.update("defect", values, where, whereArgs);

            // Images linked to the defect by its numeric id get the same new uuid, so they stay
            // attached when lookups use defect_uuid.
            ContentValues imageValues = new ContentValues();
            imageValues.put(ImageDataContract.DEFECT_UUID, defect.getDefectUUID());

            String imageWhere = ImageDataContract.DEFECT_ID + "=?";
            String[] whereArgsImage = new String[]{rowIds.get(i)};
            database.update(ImageDataContract.TABLE_NAME, imageValues, imageWhere, whereArgsImage);
        }
    }

    /**
     * Maps every remaining row of the cursor to a Defect in cursor order and closes the cursor; an
     * empty cursor gives an empty list.
     */
    private List<Defect> read(Cursor cursor)
    {
        List<Defect> defects = new ArrayList<>();

        if(cursor.getCount() > 0)
        {
            LogUtils.LOGI(TAG, String.valueOf(cursor.getCount()));
            while(cursor.moveToNext())
            {
                // action_defect is stored as an int and turned into a boolean through
                // TypeConversionUtils.
                Defect defect = new Defect(
                        cursor.getString(cursor.getColumnIndex("defect_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid")),
                        cursor.getString(cursor.getColumnIndex("item")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("cause")),
                        cursor.getString(cursor.getColumnIndex("comments")),
                        cursor.getString(cursor.getColumnIndex("origin")),
                        cursor.getLong(cursor.getColumnIndex("created_on")),
                        cursor.getLong(cursor.getColumnIndex("inspection_date")),
                        TypeConversionUtils.getBooleanValue(cursor.getInt(cursor.getColumnIndex("action_defect"))),
                        cursor.getLong(cursor.getColumnIndex("last_mod")),
                        cursor.getLong(cursor.getColumnIndex("last_sync"))
                );

                defects.add(defect);
            }
        }
        cursor.close();
        return defects;
    }

    /**
     * Same mapping as read(), but keeps a defect only if its inspection is not dated after
     * currentInspection.
     */
    private List<Defect> readDefectsForInspection(Cursor cursor, Inspection currentInspection)
    {
        List<Defect> defects = new ArrayList<>();

        if(cursor.getCount() > 0)
        {
            LogUtils.LOGI(TAG, String.valueOf(cursor.getCount()));
            while(cursor.moveToNext())
            {
                Defect defect = new Defect(
                        cursor.getString(cursor.getColumnIndex("defect_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid")),
                        cursor.getString(cursor.getColumnIndex("item")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("cause")),
                        cursor.getString(cursor.getColumnIndex("comments")),
                        cursor.getString(cursor.getColumnIndex("origin")),
                        cursor.getLong(cursor.getColumnIndex("created_on")),
                        cursor.getLong(cursor.getColumnIndex("inspection_date")),
                        TypeConversionUtils.getBooleanValue(cursor.getInt(cursor.getColumnIndex("action_defect"))),
                        cursor.getLong(cursor.getColumnIndex("last_mod")),
                        cursor.getLong(cursor.getColumnIndex("last_sync"))
                );

                // -1 stays for defects with no inspection uuid or from the current inspection
                // (compared ignoring case), so they pass the check below whenever the current date
                // is at least -1.
                long defectInspectionDate = -1;
                if(defect.getInspectionUUID() != null &&
                        !defect.getInspectionUUID().equalsIgnoreCase(currentInspection.getInspectionUUID()))
                {
                    // getInspectionDate also returns -1 when the inspection row is not found for
                    // this inspector, which keeps such defects.
                    defectInspectionDate = getInspectionDate(defect.getInspectionUUID());
                }

                // Example: with the current inspection dated 500, a defect from an inspection
                // dated 300 is kept and one from an inspection dated 700 is dropped.
                if(defectInspectionDate <= currentInspection.getInspectionDate())
                {
                    defects.add(defect);
                }
            }
        }
        cursor.close();
        return defects;
    }

    /**
     * Same mapping as read(), with extra logging and no date filter.
     */
    private List<Defect> readDefectsToUpload(Cursor cursor)
    {
        LogUtils.LOGI(TAG, "Reading defects from cursor to upload");
        List<Defect> defects = new ArrayList<>();

        if(cursor.getCount() > 0)
        {
            LogUtils.LOGI(TAG, "Found " + cursor.getCount() + " defects to upload");
            while(cursor.moveToNext())
            {
                Defect defect = new Defect(
                        cursor.getString(cursor.getColumnIndex("defect_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("property_uuid")),
                        cursor.getString(cursor.getColumnIndex("item")),
                        cursor.getString(cursor.getColumnIndex("location")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("cause")),
                        cursor.getString(cursor.getColumnIndex("comments")),
                        cursor.getString(cursor.getColumnIndex("origin")),
                        cursor.getLong(cursor.getColumnIndex("created_on")),
                        cursor.getLong(cursor.getColumnIndex("inspection_date")),
                        TypeConversionUtils.getBooleanValue(cursor.getInt(cursor.getColumnIndex("action_defect"))),
                        cursor.getLong(cursor.getColumnIndex("last_mod")),
                        cursor.getLong(cursor.getColumnIndex("last_sync"))
                );

                defects.add(defect);
            }
        }
        cursor.close();
        return defects;
    }

    /**
     * Builds one Area per row from the location and property_uuid columns; a null cursor gives an
     * empty list.
     */
    private List<Area> readAreas(Cursor cursor)
    {
        List<Area> areas = new ArrayList<>();

        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                while(cursor.moveToNext())
                {
                    // The location is read by position: if property_uuid sits at index 0 it comes
                    // from index 1, otherwise from index 0.
                    int locationIndex = 0;
                    int propertyUuidIndex = cursor.getColumnIndex("property_uuid");

                    if(propertyUuidIndex == 0)
                    {
                        locationIndex = 1;
                    }

                    Area area = new Area(cursor.getString(locationIndex), cursor.getString(propertyUuidIndex));
                    areas.add(area);
                }
            }
            cursor.close();
        }

        return areas;
    }

    /**
     * Dumps the whole defect table as rows of strings with a header row first; an empty table
     * yields an empty list with no header.
     */
    public List<List<String>> getAllDefectsCSV()
    {
        List<List<String>> csvData = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM defect", null);

        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                List<String> headerRow = new ArrayList<>();
                // The header takes the cursor's column names, so it lines up with the SELECT *
                // column order used for every data row.
                for(int i = 0; i < cursor.getColumnCount(); i++)
                {
                    headerRow.add(cursor.getColumnName(i));
                }

                csvData.add(headerRow);

                while(cursor.moveToNext())
                {
                    List<String> row = new ArrayList<>();
                    int columns = cursor.getColumnCount();
                    for(int i = 0; i < columns; i++)
                    {
                        String text = cursor.getString(i);
                        text = CSVUtils.replaceComma(text);
                        row.add(text);
                    }

                    csvData.add(row);
                }
            }
            cursor.close();
        }

        return csvData;
    }

    /**
     * True if at least one defect other than the area's own row is filed under the area's name,
     * compared ignoring case, within its property.
     */
    public boolean checkIfAreaHasDefects(Area area)
    {
        String where = "location COLLATE NOCASE=? AND " +
                "property_uuid=? AND " +
                "defect_uuid!=item";
        String[] whereArgs = new String[]{area.getName(), area.getPropertyUUID()};

        long entries = DatabaseUtils.queryNumEntries(database, "defect", where, whereArgs);

        return entries > 0;
    }

    /**
     * Merge step for a downloaded defect. A uuid already present goes to updateDefect, which may
     * leave the row unchanged; a new uuid is marked through setSynced and then inserted.
     */
    public void insertFromDownload(Defect defect)
    {
        LogUtils.LOGI(TAG, "Inserting " + defect.toString());
        long count = DatabaseUtils.queryNumEntries(database, "defect", "defect_uuid=?", new String[]{defect.getDefectUUID()});
        LogUtils.LOGI(TAG, "Defect count " + count);
        if(count != 0)
        {
            updateDefect(defect);
        }
        else
        {
            defect.setSynced();
            create(defect);
        }
    }

    private void updateDefect(Defect defect)
    {
        LogUtils.LOGI(TAG, "Updating " + defect.toString());
        // The last_mod<? guard lets a newer local copy win: with a stored last_mod of 900, an
        // incoming updatedOn of 800 changes nothing, while 1000 overwrites the row.
        final String whereClause = "defect_uuid=? AND last_mod<?";
        final String[] whereArgs = new String[]{defect.getDefectUUID(), String.valueOf(defect.getUpdatedOn())};
        ContentValues values = defect.getContentValues();

        database.update("defect", values, whereClause, whereArgs);
    }

    /**
     * Returns the stored date of the inspection for the inspector uuid that UserUtils gives for
     * the context, or -1.
     */
    public long getInspectionDate(String inspectionUUID)
    {
        String inspectionQuery = "SELECT inspection_date FROM inspection" +
                " WHERE inspector_uuid=? AND inspection_uuid=?";

        Cursor cursor = database.rawQuery(inspectionQuery, new String[]{UserUtils.getInspectorUuid(context), inspectionUUID});

        long inspectionDate = -1;

        // Zero matches and several matches both leave the result at -1.
        if(cursor.getCount() == 1)
        {
            cursor.moveToFirst();
            inspectionDate = cursor.getLong(cursor.getColumnIndex("inspection_date"));
        }

        cursor.close();

        return inspectionDate;
    }
}
