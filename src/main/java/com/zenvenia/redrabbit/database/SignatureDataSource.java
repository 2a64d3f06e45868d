package com.zenvenia.redrabbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads and writes rows of the "signature" table. open() must be called before any query, insert,
 * update or delete, because only open() sets the database handle.
 */
public class SignatureDataSource {

    private static final String TAG = LogUtils.makeLogTag("SignatureData");

    private SQLiteOpenHelper dbHelper;

    private SQLiteDatabase database;

    public SignatureDataSource(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Read signatures
     * @param cursor the cursor
     * @return list of signatures
     */
    private List<Signature> readSignatures(Cursor cursor) {
        // Always closes the cursor it is given, even when it has no rows, so callers must not use
        // the cursor afterwards.
        List<Signature> signatures = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Signature signature = new Signature(
                        cursor.getString(cursor.getColumnIndex("signature_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspection_uuid")),
                        cursor.getString(cursor.getColumnIndex("inspector_uuid")),
                        cursor.getString(cursor.getColumnIndex("signatory_name")),
                        cursor.getString(cursor.getColumnIndex("signatory_group")),
                        cursor.getString(cursor.getColumnIndex("signature")),
                        cursor.getLong(cursor.getColumnIndex("signed_on")));
                signatures.add(signature);
            }
        }
        cursor.close();
        return signatures;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Create a signature
     * @param signature the signature to create
     */
    public void create(Signature signature) {
        database.insert("signature", null, signature.getContentValues());
    }

    /**
     * Delete a signature
     * @param signature signature to delete
     */
    public void delete(Signature signature) {
        // With a signature uuid, exactly that row is removed. Without one, every row for the
        // inspection and signatory group is removed, which can be more than one row.
        if (signature.getSignatureUUID() != null) {
            database.delete(
                    "signature",
                    "signature_uuid=?",
                    new String[]{signature.getSignatureUUID()});
        } else {
            database.delete(
                    "signature",
                    "inspection_uuid=? AND signatory_group=?",
                    new String[]{signature.getInspectionUUID(), signature.getSignatoryGroup()});
        }
    }

    /**
     * Find a signature with a given inspection and signatory group
     * @param inspection the inspection
     * @param group the signatory group
     * @return the most recently signed signature, or null if none
     */
    public Signature findSignature(Inspection inspection, String group) {
        // Returns null without querying when the inspection has no uuid, whether it is null or
        // empty.
        if (inspection.getInspectionUUID() == null || inspection.getInspectionUUID().isEmpty()) {
            return null;
        }
        String selection = "inspection_uuid=? AND signatory_group=?";
        String[] args = new String[]{inspection.getInspectionUUID(), group};
        Cursor cursor = database.query("signature", SignatureDataContract.columns,
                selection, args, null, null, "signed_on DESC");
        List<Signature> signaturesCreated = readSignatures(cursor);
        if (signaturesCreated.size() > 0) {
            return signaturesCreated.get(0);
        } else {
            return null;
        }
    }

    /**
     * Find signatures with a given inspection
     * @param inspection the inspection
     * @return list of signatures
     */
    public List<Signature> findSignatures(Inspection inspection) {
        // A missing inspection uuid gives null, not an empty list, so callers must check for null.
        // An inspection with no rows gives an empty list.
        if (inspection.getInspectionUUID() == null || inspection.getInspectionUUID().isEmpty()) {
            return null;
        }
        String selection = "inspection_uuid=?";
        String[] args = new String[]{inspection.getInspectionUUID()};
        Cursor cursor = database.query("signature", SignatureDataContract.columns,
                selection, args, null, null, "signed_on DESC");
        return readSignatures(cursor);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Update inspection uuid, inspector uuid, and generate a new signature uuid
     * for each signature of the given inspection id.
     * @param inspection inspection
     */
    public void updateSignatureUUID(Inspection inspection) {
        ContentValues values = new ContentValues();
        values.put("inspection_uuid", inspection.getInspectionUUID());
        values.put("inspector_uuid", inspection.getInspectorUUID());
        // Rows are matched by the numeric inspection_id column, not by inspection_uuid, and each
        // row gets its own signature_uuid.
        Cursor cursor = database.query("signature", new String[]{"signature_id"}, "inspection_id=?",
                new String[]{String.valueOf(inspection.getInspectionID())}, null, null, null);
        while (cursor.moveToNext()) {
            values.put("signature_uuid", UUID.randomUUID().toString());
            database.update("signature", values, "signature_id=?", new String[]{cursor.getString(0)});
        }
        cursor.close();
    }

    public void delete(String inspectionUUID) {
        // Removes all signatures of the inspection, whatever their group.
        database.delete(
                "signature",
                "inspection_uuid=?",
                new String[]{inspectionUUID});
    }
}
