/*
 * Applies a DeleteInstruction to local storage by routing it on its object type to one private
 * method per type. Each method builds and opens its own data source, then passes the object UUID.
 * For inspections, areas and checklist items it also passes the deletion time. Inspections go to
 * archiveInspection or markInspectionAsDeleted depending on the new inspector UUID.
 */
package com.zenvenia.redrabbit.model;

import android.content.Context;

import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.utils.LogUtils;

public class DeleteInstructionHelper {
    private static final String logTag = LogUtils.makeLogTag("DeleteInstructionHelper");

    public DeleteInstructionHelper() {
    }

    public static void delete(Context context, DeleteInstruction deleteInstruction) {
        // Logs before the switch, so an instruction whose type matches no case is still logged
        // even though nothing else happens.
        LogUtils.LOGI(logTag, "Deleting " + deleteInstruction.getObjectType() + " with id=" + deleteInstruction.getObjectUUID());
        // A type that matches no case does nothing, while a null type throws NullPointerException,
        // as any switch on a null String does.
        switch (deleteInstruction.getObjectType()) {
            case DeleteInstruction.INSPECTION:
                archiveOrDeleteInspection(context, deleteInstruction);
                break;
            case DeleteInstruction.INSPECTION_AREA:
                deleteInspectionArea(context, deleteInstruction);
                break;
            case DeleteInstruction.CHECKLIST_ITEM:
                deleteChecklistItem(context, deleteInstruction);
                break;
            case DeleteInstruction.CHECKLIST_ITEM_PHOTO:
                deleteChecklistImage(context, deleteInstruction);
                break;
            case DeleteInstruction.DEFAULT_CHECKLIST_SET:
                deleteDefaultChecklistSet(context, deleteInstruction);
                break;
            case DeleteInstruction.DEFAULT_CHECKLIST_ITEM:
                deleteDefaultChecklistItem(context, deleteInstruction);
                break;
        }
    }

    // With a new inspector UUID the inspection is archived for that inspector, otherwise it is marked as deleted.
    private static void archiveOrDeleteInspection(Context context, DeleteInstruction deleteInstruction) {
        InspectionDataSource inspectionDataSource = new InspectionDataSource(context);
        // Any non-null UUID leads to archiving; each branch opens the data source before its call.
        if (deleteInstruction.getInspectorUUID() != null) {
            inspectionDataSource.open();
            inspectionDataSource.archiveInspection(deleteInstruction.getObjectUUID(), deleteInstruction.getInspectorUUID(), deleteInstruction.getDeletedOn());
        } else {
            inspectionDataSource.open();
            inspectionDataSource.markInspectionAsDeleted(deleteInstruction.getObjectUUID(), deleteInstruction.getDeletedOn());
        }
    }

    private static void deleteInspectionArea(Context context, DeleteInstruction deleteInstruction) {
        ChecklistDataSource checklistDataSource = new ChecklistDataSource(context);
        checklistDataSource.open();
        // Passes the deletion time along, as deleteChecklistItem does.
        checklistDataSource.removeArea(deleteInstruction.getObjectUUID(), deleteInstruction.getDeletedOn());
    }

    private static void deleteChecklistItem(Context context, DeleteInstruction deleteInstruction) {
        ChecklistDataSource checklistDataSource = new ChecklistDataSource(context);
        checklistDataSource.open();
        checklistDataSource.deleteChecklistItem(deleteInstruction.getObjectUUID(), deleteInstruction.getDeletedOn());
    }

    private static void deleteChecklistImage(Context context, DeleteInstruction deleteInstruction) {
        ImageDataSource imageDataSource = new ImageDataSource(context);
        imageDataSource.open();
        // Only the photo UUID is passed; the deletion time is not used for photos.
        imageDataSource.deleteChecklistImage(deleteInstruction.getObjectUUID());
    }

    private static void deleteDefaultChecklistSet(Context context, DeleteInstruction deleteInstruction) {
        ChecklistDataSource checklistDataSource = new ChecklistDataSource(context);
        checklistDataSource.open();
        // Default checklist sets and default items are deleted by UUID alone, with no deletion
        // time.
        checklistDataSource.deleteDefaultChecklistSet(deleteInstruction.getObjectUUID());
    }

    private static void deleteDefaultChecklistItem(Context context, DeleteInstruction deleteInstruction) {
        ChecklistDataSource checklistDataSource = new ChecklistDataSource(context);
        checklistDataSource.open();
        checklistDataSource.deleteDefaultChecklistItem(deleteInstruction.getObjectUUID());
    }
}
