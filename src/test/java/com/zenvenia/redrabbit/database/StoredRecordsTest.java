/*
 * Each test writes rows through the data sources, or straight into SQLite through the shared
 * DatabaseHelper, and then checks one behaviour that screens or sync depend on. Raw inserts make
 * rows missing fields the data sources always fill, such as UUIDs, so the repair and lookup paths
 * for such rows get exercised. The tests need no sign-in unless a lookup is limited to the
 * signed-in inspector.
 */
package com.zenvenia.redrabbit.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.DefaultChecklistItem;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the stored records that the screens and the sync rest on. */
public class StoredRecordsTest extends AppTestCase {

    /**
     * The same helper singleton the data sources use, so raw writes here and their reads meet in
     * one database.
     */
    private SQLiteDatabase database() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Test
    public void theDefaultChecklistItemsAreListedOnce() {
        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        DefaultChecklistSet set = new DefaultChecklistSet(3, "set-1", "Kitchen", 1L);
        set.setDefaultChecklistItemList(Arrays.asList(new DefaultChecklistItem("set-1", "item-1", "Oven", 1, 1L),
                new DefaultChecklistItem("set-1", "item-2", "Sink", 2, 1L)));
        checklist.addDefaultChecklistSet(set);
        // Two items with different UUIDs and names in one set must come back as exactly two
        // entries, with none repeated.
        assertEquals(2, checklist.getUniqueChecklistItems().size());
    }

    @Test
    public void signaturesStoredBeforeTheInspectionHadAUuidEachGetTheirOwn() {
        // Two signature rows for inspection id 5, one per group, written with no signature UUID.
        for (String group : new String[]{Signature.TENANT, Signature.LANDLORD}) {
            ContentValues row = new ContentValues();
            row.put("inspection_id", 5);
            row.put("signatory_group", group);
            database().insert("signature", null, row);
        }
        SignatureDataSource signatures = new SignatureDataSource(context);
        signatures.open();
        Inspection inspection = new Inspection(5, "inspection-5", "inspector-1", "property-1");
        // The Inspection is built with id 5 so it matches the raw rows; after the UUIDs are filled
        // in, the two must differ, and deleting one must leave exactly one.
        signatures.updateSignatureUUID(inspection);

        List<Signature> stored = signatures.findSignatures(inspection);
        assertEquals(2, stored.size());
        assertNotEquals(stored.get(0).getSignatureUUID(), stored.get(1).getSignatureUUID());
        signatures.delete(stored.get(0));
        assertEquals(1, signatures.findSignatures(inspection).size());
    }

    @Test
    public void deletingAnInspectionsImagesRemovesTheirFiles() throws Exception {
        File photo = new File(context.getFilesDir(), "hall.jpg");
        assertTrue(photo.createNewFile());
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        // The Image takes an inspection UUID while delete(long) takes a numeric id, so the raw
        // UPDATE gives every image row inspection_id 5 for the delete to find.
        images.insertImage(new Image("inspection-5", "property-1", "area-1", "item-1", "hall", photo.getPath()));
        database().execSQL("UPDATE image SET inspection_id=5");
        images.delete(5L);
        // Deleting the image rows also deletes the file at each stored path.
        assertFalse(photo.exists());
    }

    @Test
    public void anUpdateIsNeededOnlyWhileAStoredInspectionLacksItsUuid() {
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        // Trace: empty table gives false; a row saved through Fixtures has its UUID, still false;
        // a raw row with only a property reference lacks one, so true.
        assertFalse(inspections.checkIfUpdateIsNecessary());
        Fixtures.inspection(context, "inspector-1", "Defects");
        assertFalse(inspections.checkIfUpdateIsNecessary());
        database().execSQL("INSERT INTO inspection (property_reference) VALUES ('3 Elm Road')");
        assertTrue(inspections.checkIfUpdateIsNecessary());
    }

    @Test
    public void aLocationsDefectsFollowTheNewAndOldFilters() {
        signIn("inspector-1");
        // Two defects inspections of the same property, each with one defect in the location
        // "Lounge"; "current" is made second.
        Inspection earlier = Fixtures.defectsInspection(context, "inspector-1");
        Inspection current = Fixtures.defectsInspection(context, "inspector-1");
        DefectDataSource defects = new DefectDataSource(context);
        defects.open();
        // The lower-case location still matches the stored "Lounge"; NEW returns only current's
        // defect and OLD only the earlier inspection's.
        List<Defect> fresh = defects.getDefectsForLocation(current, "lounge", "NEW");
        assertEquals(1, fresh.size());
        assertEquals(current.getInspectionUUID(), fresh.get(0).getInspectionUUID());
        List<Defect> old = defects.getDefectsForLocation(current, "Lounge", "OLD");
        assertEquals(1, old.size());
        assertEquals(earlier.getInspectionUUID(), old.get(0).getInspectionUUID());
    }

    @Test
    public void aDownloadedCopyThatIsEditedStaysVerified() {
        Inspection inspection = Fixtures.checklistInspection(context, "inspector-1");
        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        Area kitchen = checklist.getAreas(inspection.getInspectionUUID()).get(0);
        // Read with the app's own Gson as a portal download would be: a copy of another item
        // (OriginItemUUID set) marked Verified "No", added through addChecklistItemFromAPI.
        ChecklistItem copy = InspectionApp.createGson().fromJson("{\"ChecklistItemUUID\":\"" + UUID.randomUUID()
                + "\",\"InspectionAreaUUID\":\"" + kitchen.getUuid() + "\",\"InspectionUUID\":\"" + inspection.getInspectionUUID()
                + "\",\"Item\":\"Sink\",\"OriginItemUUID\":\"item-0\",\"Verified\":\"No\"}", ChecklistItem.class);
        checklist.addChecklistItemFromAPI(copy);
        copy.setComments("Tap drips");
        copy.setUpdatedOn();
        checklist.updateChecklistItem(copy);
        // After the comment edit is saved, no item in the area, the fixture's own item included,
        // may require verification.
        for (ChecklistItem item : checklist.getChecklistItems(kitchen.getUuid(), false)) {
            assertFalse(item.getItem(), item.isVerificationRequired());
        }
    }

    @Test
    public void aDownloadedDefectWithoutItsInspectionCanBeCollected() {
        // A defect holding only its UUID must hash and compare without throwing, and a HashSet
        // must find it again.
        Defect defect = InspectionApp.createGson().fromJson("{\"DefectUUID\":\"d-1\"}", Defect.class);
        assertTrue(new HashSet<>(Arrays.asList(defect)).contains(defect));
    }
}
