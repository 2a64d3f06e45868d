/*
 * Builds inspections saved through the app's own data sources for tests to start from. inspection
 * stores the common fields for one inspector and reporting type; checklistInspection and
 * defectsInspection build on it, adding one area holding one item or one defect, and oven reads
 * that item back. Every call creates a new inspection through CreateNewInspection, and the tests
 * rely on two calls giving two records with different UUIDs for the same property.
 */
package com.zenvenia.redrabbit;

import android.content.Context;

import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;

import java.util.UUID;

/** Saved inspections of each kind, as the app stores them. */
public final class Fixtures {

    /**
     * Only static builders; never instantiated.
     */
    private Fixtures() {
    }

    public static Inspection inspection(Context context, String inspectorUuid, String reportingType) {
        Inspection inspection = Inspection.CreateNewInspection(inspectorUuid);
        inspection.setPropertyUUID("property-1");
        inspection.setPropertyReference("12 Oak Street");
        inspection.setAddress("12 Oak Street, Cape Town");
        inspection.setType("Entry");
        inspection.setTenantName("Tom Tenant");
        inspection.setReportingType(reportingType);
        // Stamped with the current time, so a record built here counts as newer than one given a
        // small fixed updatedOn.
        inspection.setUpdatedOn(System.currentTimeMillis());
        inspection.setDataIntegrity(100);
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        // Saved before returning, so callers can hang areas, items or defects on its UUID at once.
        inspections.create(inspection);
        return inspection;
    }

    /** A checklist inspection with the area "Kitchen" holding the item "Oven". */
    public static Inspection checklistInspection(Context context, String inspectorUuid) {
        Inspection inspection = inspection(context, inspectorUuid, "Checklist");
        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        // The area is keyed to the inspection's UUID at position 1; its own UUID is what the item
        // below and oven use to find it.
        Area kitchen = new Area(inspection.getPropertyReference(), inspection.getInspectionUUID(), "Kitchen", 1);
        checklist.addArea(kitchen, null);
        checklist.addChecklistItem(new ChecklistItem(inspection.getInspectionUUID(), kitchen.getUuid(), "Oven", 1));
        return inspection;
    }

    /** The stored item "Oven" of a checklistInspection. */
    public static ChecklistItem oven(Context context, Inspection inspection) {
        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        // Takes the first area and its first item, which for a checklistInspection are the only
        // ones; on an inspection with no areas or items get(0) throws IndexOutOfBoundsException.
        Area kitchen = checklist.getAreas(inspection.getInspectionUUID()).get(0);
        return checklist.getChecklistItems(kitchen.getUuid(), false).get(0);
    }

    /** A defects inspection with a cracked window in the lounge. */
    public static Inspection defectsInspection(Context context, String inspectorUuid) {
        Inspection inspection = inspection(context, inspectorUuid, "Defects");
        DefectDataSource defects = new DefectDataSource(context);
        defects.open();
        // The defect carries the inspection's UUID, property UUID, type and date, so queries by
        // property can reach it from any inspection of the same property, as StoredRecordsTest's
        // location filters do.
        defects.create(new Defect(UUID.randomUUID().toString(), inspection.getInspectionUUID(), inspection.getPropertyUUID(),
                "Window", "Lounge", "Cracked", "Wear and tear", "New", "Pane cracked", inspection.getType(),
                inspection.getInspectionDate()));
        return inspection;
    }
}
