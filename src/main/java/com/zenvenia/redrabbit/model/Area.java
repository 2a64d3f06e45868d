/*
 * Area model for an inspection, filled three ways: from JSON through Gson field names, from stored
 * columns through the nine-argument constructor, or from a Parcel. getContentValues maps the
 * stored fields to database columns. writeToParcel and the Parcel constructor carry the same
 * eleven fields in the same order. copyArea builds a new area for another inspection that keeps a
 * link back to its source area and inspection.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.utils.StringUtils;

import java.util.List;
import java.util.UUID;

/**
 * Model class for Area
 */
public class Area implements Parcelable {

    public static final String SELECTED_AREA = "Area";

    @SerializedName("InspectionUUID")
    private String inspectionUuid;

    @SerializedName("InspectionAreaUUID")
    private String uuid;

    @SerializedName("OriginInspectionUUID")
    private String originInspectionUuid;

    @SerializedName("OriginAreaUUID")
    private String originAreaUuid;

    @SerializedName("AreaName")
    private String name;

    @SerializedName("PropertyName")
    private String propertyName;

    @SerializedName("SequenceNumber")
    private int sequenceNumber;

    @SerializedName("LastUpdatedOn")
    private long updatedOn;

    @SerializedName("CreatedOn")
    private long createdOn;

    /**
     * Zero means not deleted; any positive time marks the area deleted, as getDeleteFlag shows.
     */
    @SerializedName("DeletedOn")
    private long deletedOn = 0;

    private long syncedOn;

    private String propertyUuid;

    private int checklistItemCount;

    @SerializedName("ChecklistItem_APIs")
    private List<ChecklistItem> checklistItems;

    /**
     * Sets only the name, unnormalized, and the property uuid, so uuid stays null and all times
     * stay zero until set.
     */
    public Area(String name, String propertyUuid) {
        this.name = name;
        this.propertyUuid = propertyUuid;
    }

    /**
     * Copy an area to current inspection
     * @param inspection Current inspection
     * @param area Area to copy from
     * @return Copy of area but inspection uuid, area uuid, and property reference updated
     */
    public static Area copyArea(Inspection inspection, Area area) {
        // Goes through the four-argument constructor, so the copy gets a new random uuid, fresh
        // created and updated times, and the inspection's property reference rather than the
        // source area's.
        Area copyArea = new Area(inspection.getPropertyReference(), inspection.getInspectionUUID(),
                area.getName(), area.getSequenceNumber());
        // The origin fields link the copy back to the source area and the inspection it came from.
        copyArea.originAreaUuid = area.getUuid();
        copyArea.originInspectionUuid = area.getInspectionUUID();
        return copyArea;
    }

    public int getChecklistItemCount() {
        return checklistItemCount;
    }

    public List<ChecklistItem> getChecklistItemList() {
        return checklistItems;
    }

    /**
     * Property uuid, checklist items and their count have no column here, so they are lost on a
     * store and reload.
     */
    public ContentValues getContentValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", uuid);
        contentValues.put("inspection_uuid", inspectionUuid);
        contentValues.put("origin_area_uuid", originAreaUuid);
        contentValues.put("origin_inspection_uuid", originInspectionUuid);
        contentValues.put("property_ref", propertyName);
        contentValues.put("sequence_number", sequenceNumber);
        contentValues.put("name", name);
        contentValues.put("updated_on", updatedOn);
        contentValues.put("created_on", createdOn);
        contentValues.put("synced_on", syncedOn);
        contentValues.put("deleted_on", deletedOn);
        return contentValues;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getDeleteFlag() {
        // For example, deletedOn 0 gives "No" and any time above zero gives "Yes".
        return deletedOn > 0 ? "Yes" : "No";
    }

    public long getDeletedOn() {
        return deletedOn;
    }

    public String getInspectionUUID() {
        return inspectionUuid;
    }

    public String getName() {
        // A null name comes back as an empty string, so callers need no null check.
        return name == null ? "" : name;
    }

    public String getPropertyUUID() {
        return propertyUuid;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getSyncedOn() {
        return syncedOn;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDeletedOn(long deletedOn) {
        this.deletedOn = deletedOn;
    }

    public void setName(String name) {
        // Input goes through StringUtils.normalizeInput, as the four-argument constructor does,
        // but the stored-values constructor keeps the name unchanged.
        this.name = StringUtils.normalizeInput(name);
    }

    public void setSynced() {
        syncedOn = System.currentTimeMillis();
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public static final Creator<Area> CREATOR = new Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            return new Area(in);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor exactly, or fields get
        // shifted into each other; property uuid and checklist data are not written.
        dest.writeString(uuid);
        dest.writeString(inspectionUuid);
        dest.writeString(originAreaUuid);
        dest.writeString(originInspectionUuid);
        dest.writeString(propertyName);
        dest.writeString(name);
        dest.writeInt(sequenceNumber);
        dest.writeLong(updatedOn);
        dest.writeLong(createdOn);
        dest.writeLong(syncedOn);
        dest.writeLong(deletedOn);
    }

    /**
     * Creates a new area with a fresh uuid and current creation and update times.
     */
    public Area(String propertyReference, String inspectionUuid, String name, int sequence) {
        this.propertyName = propertyReference;
        this.inspectionUuid = inspectionUuid;
        this.name = StringUtils.normalizeInput(name);
        this.sequenceNumber = sequence;
        this.uuid = UUID.randomUUID().toString();
        this.createdOn = System.currentTimeMillis();
        // A separate clock read from createdOn, so the two times can differ by a few milliseconds.
        this.updatedOn = System.currentTimeMillis();
    }

    /**
     * Creates an area from stored values
     */
    public Area(String uuid, String inspectionUuid, String propertyReference, String name, int sequence, long updatedOn, long createdOn, long syncedOn, long deletedOn) {
        // Origin uuids are left null here because this constructor takes no origin values.
        this.uuid = uuid;
        this.inspectionUuid = inspectionUuid;
        this.propertyName = propertyReference;
        this.name = name;
        this.sequenceNumber = sequence;
        this.updatedOn = updatedOn;
        this.createdOn = createdOn;
        this.syncedOn = syncedOn;
        this.deletedOn = deletedOn;
    }

    protected Area(Parcel in) {
        // Reads fields back in the same order that writeToParcel wrote them.
        uuid = in.readString();
        inspectionUuid = in.readString();
        originAreaUuid = in.readString();
        originInspectionUuid = in.readString();
        propertyName = in.readString();
        name = in.readString();
        sequenceNumber = in.readInt();
        updatedOn = in.readLong();
        createdOn = in.readLong();
        syncedOn = in.readLong();
        deletedOn = in.readLong();
    }
}
