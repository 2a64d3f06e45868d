/*
 * Carries one server instruction to delete or archive a local record, naming the object type, its
 * UUID, the deletion time and optionally a new inspector UUID; DeleteInstructionHelper reads it
 * and dispatches on the type.
 */
package com.zenvenia.redrabbit.model;

import com.google.gson.annotations.SerializedName;

// Follows the json data model for delete instructions
public class DeleteInstruction {
    /**
     * Values expected in ObjectType; DeleteInstructionHelper.delete compares against them exactly,
     * case-sensitive, and ignores anything else.
     */
    public static final String INSPECTION = "Inspection";
    public static final String INSPECTION_AREA = "InspectionArea";
    public static final String CHECKLIST_ITEM = "ChecklistItem";
    public static final String CHECKLIST_ITEM_PHOTO = "ChecklistItemPhoto";
    public static final String DEFAULT_CHECKLIST_SET = "DefaultChecklistSet";
    public static final String DEFAULT_CHECKLIST_ITEM = "DefaultChecklistItem";

    @SerializedName("CompanyID")
    private String companyId;

    @SerializedName("ObjectType")
    private String objectType;

    @SerializedName("ObjectUUID")
    private String objectUuid;

    @SerializedName("DeletedOn_EpochDate")
    private long deletedOn;

    /**
     * For an inspection, null leads to marking it deleted and any non-null value leads to
     * archiving it for this inspector.
     */
    @SerializedName("NewInspectorUUID")
    private String newInspectorUuid;

    public DeleteInstruction(String companyId, String objectType, String objectUuid, long deletedOn, String newInspectorUuid) {
        this.companyId = companyId;
        this.objectType = objectType;
        this.objectUuid = objectUuid;
        this.deletedOn = deletedOn;
        this.newInspectorUuid = newInspectorUuid;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectUUID() {
        return objectUuid;
    }

    /**
     * Package-private; read by DeleteInstructionHelper in the same package.
     */
    long getDeletedOn() {
        return deletedOn;
    }

    public String getInspectorUUID() {
        return newInspectorUuid;
    }
}
