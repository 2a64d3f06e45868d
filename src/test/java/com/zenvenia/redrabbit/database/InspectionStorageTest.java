/*
 * Saves an inspection, an area, a checklist item and a photo record through separate data sources,
 * then reads each one back, showing they all share one database. It then signs a second inspector
 * in and expects the first inspector's inspection to come back as null, so inspection reads are
 * limited to the signed-in inspector. That is why the test signs in before it stores anything.
 */
package com.zenvenia.redrabbit.database;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InspectionStorageTest extends AppTestCase {

    @Test
    public void savesAndReadsBackAnInspectionWithItsChecklistAndPhotos() throws Exception {
        signIn("inspector-1");
        Inspection inspection = Inspection.CreateNewInspection("inspector-1");
        inspection.setPropertyUUID("property-1");
        inspection.setPropertyReference("12 Oak Street");
        inspection.setType("Entry");
        inspection.setReportingType("Checklist");
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.create(inspection);

        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        Area kitchen = new Area("12 Oak Street", inspection.getInspectionUUID(), "Kitchen", 1);
        checklist.addArea(kitchen, null);
        ChecklistItem oven = new ChecklistItem(inspection.getInspectionUUID(), kitchen.getUuid(), "Oven", 1);
        checklist.addChecklistItem(oven);
        File photo = new File(context.getFilesDir(), "oven.jpg");
        // createNewFile returns false if the file already exists, so the assertion shows an empty
        // file was made for this test.
        assertTrue(photo.createNewFile());
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        // The image row links the inspection, property, area and item UUIDs to the file path; the
        // check below finds it again by the item UUID alone.
        images.insertImage(new Image(inspection.getInspectionUUID(), "property-1", kitchen.getUuid(),
                oven.getItemUUID(), "oven", photo.getPath()));

        // A new data source, so the values come back from the database rather than from the object
        // that was saved.
        inspections = new InspectionDataSource(context);
        inspections.open();
        Inspection stored = inspections.getInspection(inspection.getInspectionUUID());
        assertEquals("12 Oak Street", stored.getPropertyReference());
        assertEquals("Entry", stored.getType());
        List<Area> areas = checklist.getAreas(inspection.getInspectionUUID());
        assertEquals("Kitchen", areas.get(0).getName());
        List<ChecklistItem> items = checklist.getChecklistItems(kitchen.getUuid(), false);
        assertEquals("Oven", items.get(0).getItem());
        assertEquals(1, images.findImagesForChecklistItem(oven.getItemUUID()).size());

        // Another inspector's sign-in doesn't see it.
        signIn("inspector-2");
        inspections = new InspectionDataSource(context);
        inspections.open();
        // The record is still stored; the null comes from the lookup being limited to the
        // inspector now signed in.
        assertNull(inspections.getInspection(inspection.getInspectionUUID()));
    }
}
