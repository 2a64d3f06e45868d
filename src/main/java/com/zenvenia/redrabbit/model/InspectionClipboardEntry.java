/*
 * Carries what copying one inspection onto another needs. The source's UUIDs, reference, type and
 * date are fixed at construction. Two choices, whether to copy photos and whether to replace the
 * checklist, are set afterwards, as are references to the copied and current Inspection objects,
 * which start null. The class holds no logic, and each accessor returns or stores the field as it
 * is.
 */
package com.zenvenia.redrabbit.model;

public class InspectionClipboardEntry {
    private String inspectionUUID;
    private String propertyUUID;
    private String propertyRef;

    private String inspectionType;
    private long inspectionDate;

    /**
     * Both flags default to false, so shouldCopyPhotos and shouldReplaceChecklist report false
     * unless a setter is called.
     */
    private boolean copyPhotos;
    private boolean replaceChecklist;

    private Inspection copiedInspection;
    private Inspection currentInspection;

    public InspectionClipboardEntry(String inspectionUUID, String propertyUUID, String propertyRef, String inspectionType, long inspectionDate) {
        this.inspectionUUID = inspectionUUID;
        this.propertyUUID = propertyUUID;
        this.propertyRef = propertyRef;
        this.inspectionType = inspectionType;
        this.inspectionDate = inspectionDate;
    }

    public Inspection getCopiedInspection() {
        return copiedInspection;
    }

    public Inspection getCurrentInspection() {
        return currentInspection;
    }

    public long getInspectionDate() {
        return inspectionDate;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getInspectionUUID() {
        return inspectionUUID;
    }

    public String getPropertyRef() {
        return propertyRef;
    }

    public String getPropertyUUID() {
        return propertyUUID;
    }

    public void setCopiedInspection(Inspection copiedInspection) {
        this.copiedInspection = copiedInspection;
    }

    public void setCopyPhotos(boolean copyPhotos) {
        this.copyPhotos = copyPhotos;
    }

    public void setCurrentInspection(Inspection currentInspection) {
        this.currentInspection = currentInspection;
    }

    public void setReplaceChecklist(boolean replaceChecklist) {
        this.replaceChecklist = replaceChecklist;
    }

    public boolean shouldCopyPhotos() {
        return copyPhotos;
    }

    public boolean shouldReplaceChecklist() {
        return replaceChecklist;
    }
}
