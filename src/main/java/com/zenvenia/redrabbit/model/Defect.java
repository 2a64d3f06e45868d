/*
 * Holds one inspection defect and moves it between four forms: Gson JSON through the
 * SerializedName keys, SQLite rows through getContentValues, Android parcels through writeToParcel
 * and the Parcel constructor, and CSV rows through toCSV. The defect UUID and the inspection UUID
 * together are its identity for equals and hashCode. The factory method and the constructors fill
 * the fields. setSynced, setSyncFailed and setUpdatedOn later move the sync and modification
 * timestamps. Several getters return an empty string where the field holds null, so what callers
 * read can differ from what is stored, serialized or parcelled.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.DateUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// Follows the json data model for defects
public class Defect implements Parcelable {

    /**
     * Identity key together with the inspection UUID; when it is null, getDefectUUID returns a
     * random value instead of this field.
     */
    @SerializedName("DefectUUID")
    private String defectUuid;

    @SerializedName("InspectionUUID")
    private String inspectionUuid;

    @SerializedName("PropertyUUID")
    private String propertyUuid;

    /**
     * Local id read from JSON key AppID; besides Gson only the parcel constructor sets it, and
     * getContentValues does not write it.
     */
    @SerializedName("AppID")
    private long defectId;

    /**
     * Backend id from JSON key DefectID; it stays -1 when the JSON lacks that key, since Gson uses
     * the no-argument constructor and so keeps this initializer.
     */
    @SerializedName("DefectID")
    private long backendDefectId = -1;

    @SerializedName("InspectionID")
    private long inspectionId;

    @SerializedName("InspectorID")
    private long inspectorId;

    @SerializedName("PropertyID")
    private long propertyId;

    @SerializedName("DefectItem")
    private String item;

    @SerializedName("DefectLocation")
    private String location;

    @SerializedName("DefectDescription")
    private String description;

    @SerializedName("DefectStatus")
    private String status;

    @SerializedName("DefectCause")
    private String cause;

    @SerializedName("InspectorComments")
    private String comments;

    /**
     * Stored in the database under column origin and printed by toString as origin.
     */
    @SerializedName("InspectionType")
    private String inspectionType;

    /**
     * Read from JSON but written to neither the database nor CSV; only the parcel and toString
     * carry it.
     */
    @SerializedName("ToBeActioned")
    private String toBeActioned;

    /**
     * Has no SerializedName, so Gson uses the field name; the database stores it as 1 or 0 and CSV
     * as Yes or No.
     */
    private boolean actionDefect;

    /**
     * Epoch milliseconds when set by the short constructor; toCSV prints it through
     * getFormattedCreatedOn.
     */
    @SerializedName("DefectDate")
    private long createdOn;

    @SerializedName("InspectionDate")
    private long inspectionDate;

    @SerializedName("DateLastModified")
    private long updatedOn;

    /**
     * Time of the last successful sync set by setSynced, written to column last_sync; it is 0 in a
     * newly built defect and after setSyncFailed.
     */
    private long syncedOn;

    public Defect() {
    }

    private void setDefectUuid(String defectUuid) {
        this.defectUuid = defectUuid;
    }

    private void setInspectionUuid(String inspectionUuid) {
        this.inspectionUuid = inspectionUuid;
    }

    /**
     * Converts the flag to the integer for column action_defect: true gives 1, false gives 0.
     */
    private int actionDefectFlag() {
        return (actionDefect) ? 1 : 0;
    }

    /**
     * Uses one fresh random UUID as both the defect UUID and the item, so each call gives a
     * distinct item. Description, status, cause and comments stay null, and every timestamp stays
     * 0.
     */
    public static Defect createDefectForAreaContainer(String propertyUuid, String inspectionUuid, String areaLocation) {
        Defect defect = new Defect();
        String generatedUuid = UUID.randomUUID().toString();
        defect.setDefectUuid(generatedUuid);
        defect.setInspectionUuid(inspectionUuid);
        defect.setPropertyUUID(propertyUuid);
        defect.setLocation(areaLocation);
        defect.setItem(generatedUuid);
        return defect;
    }

    /**
     * Takes status before cause, whereas the short constructor takes cause before status, so
     * callers must follow the order of the overload they call. backendDefectId stays -1 and the
     * numeric ids stay 0.
     */
    public Defect(String defectUuid,
                  String inspectionUuid,
                  String propertyUuid,
                  String item,
                  String location,
                  String description,
                  String status,
                  String cause,
                  String comments,
                  String inspectionType,
                  long createdOn,
                  long inspectionDate,
                  boolean actionDefect,
                  long updatedOn,
                  long syncedOn) {

        this.defectUuid = defectUuid;
        this.inspectionUuid = inspectionUuid;
        this.propertyUuid = propertyUuid;
        this.item = item;
        this.location = location;
        this.description = description;
        this.status = status;
        this.cause = cause;
        this.comments = comments;
        this.inspectionType = inspectionType;
        this.createdOn = createdOn;
        this.actionDefect = actionDefect;
        this.inspectionDate = inspectionDate;
        this.updatedOn = updatedOn;
        this.syncedOn = syncedOn;
    }

    // Uses current time for defect created and updated timestamps
    public Defect(String defectUuid,
                  String inspectionUuid,
                  String propertyUuid,
                  String item,
                  String location,
                  String description,
                  String cause,
                  String status,
                  String comments,
                  String inspectionType,
                  long inspectionDate) {

        this.defectUuid = defectUuid;
        this.inspectionUuid = inspectionUuid;
        this.propertyUuid = propertyUuid;
        this.item = item;
        this.location = location;
        this.description = description;
        this.cause = cause;
        this.status = status;
        this.comments = comments;
        this.inspectionType = inspectionType;
        // syncedOn and actionDefect are not set, so the defect starts with syncedOn 0 and not
        // actioned.
        this.createdOn = System.currentTimeMillis();
        this.updatedOn = System.currentTimeMillis();
        this.inspectionDate = inspectionDate;
    }

    /**
     * Maps fields to database columns for an insert or update; the numeric ids, backendDefectId
     * and toBeActioned are not included.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("defect_uuid", defectUuid);
        values.put("inspection_uuid", inspectionUuid);
        values.put("property_uuid", propertyUuid);
        values.put("item", item);
        values.put("location", location);
        values.put("description", description);
        values.put("status", status);
        values.put("cause", cause);
        values.put("comments", comments);
        values.put("origin", inspectionType);
        values.put("action_defect", actionDefectFlag());
        values.put("created_on", createdOn);
        values.put("inspection_date", inspectionDate);
        values.put("last_sync", syncedOn);
        values.put("last_mod", updatedOn);

        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || Defect.class != o.getClass()) return false;
        Defect other = (Defect) o;
        // Only the two UUIDs count, so defects that differ in item, status or timestamps are still
        // equal when these match.
        return defectUuid.equals(other.defectUuid) && getInspectionUUID().equals(other.getInspectionUUID());
    }

    @Override
    public int hashCode() {
        // defectUuid must be non-null. Like equals, the getter treats a null inspection UUID as "".
        return defectUuid.hashCode() * 31 + getInspectionUUID().hashCode();
    }

    /**
     * Returns -1 when no backend id was ever received.
     */
    public long getBackendDefectId() {
        return backendDefectId;
    }

    public String getCause() {
        return cause;
    }

    public String getComments() {
        return (comments == null) ? "" : comments;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public long getDefectID() {
        return defectId;
    }

    /**
     * For a null UUID each call returns a new random value that is not stored, so two calls give
     * different strings until setUUID is called.
     */
    public String getDefectUUID() {
        if (defectUuid == null) {
            return UUID.randomUUID().toString();
        }
        return defectUuid;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    /**
     * The output pattern is whatever DateUtils.toMonthDateFormat produces for createdOn.
     */
    public String getFormattedCreatedOn() {
        return DateUtils.toMonthDateFormat(this.createdOn);
    }

    public long getInspectionDate() {
        return inspectionDate;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getInspectionUUID() {
        return inspectionUuid == null ? "" : inspectionUuid;
    }

    public String getItem() {
        return item;
    }

    public String getLocation() {
        return location == null ? "" : location;
    }

    public String getPropertyUUID() {
        return propertyUuid;
    }

    public void setPropertyUUID(String propertyUuid) {
        this.propertyUuid = propertyUuid;
    }

    public String getStatus() {
        return status;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public boolean isActionDefect() {
        return actionDefect;
    }

    /**
     * Supplies the Yes or No text for the last CSV column.
     */
    public String isActionDefectAsString() {
        return (actionDefect) ? "Yes" : "No";
    }

    public void setActionDefect(boolean actionDefect) {
        this.actionDefect = actionDefect;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Marks the sync as failed.
     */
    public void setSyncFailed() {
        // 0 is also the value of a defect that was never synced, so the two cases look the same in
        // column last_sync.
        this.syncedOn = 0L;
    }

    /**
     * Marks the defect as synced at the current time.
     */
    public void setSynced() {
        this.syncedOn = System.currentTimeMillis();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    /**
     * Changes the value used by equals and hashCode, so a defect already held in a hash-based
     * collection stays filed under its old hash.
     */
    public void setUUID(String defectUuid) {
        this.defectUuid = defectUuid;
    }


    public List<String> toCSV() {
        // Ten columns in order: inspection UUID with null as empty, defect UUID as stored,
        // formatted creation date, location, item, description, cause, status, comments and the
        // Yes/No action flag. Only the six free-text columns pass through CSVUtils.replaceComma.
        return Arrays.asList(new String[]{inspectionUuid == null ? "" : inspectionUuid,
                defectUuid, getFormattedCreatedOn(),
                CSVUtils.replaceComma(location), CSVUtils.replaceComma(item),
                CSVUtils.replaceComma(description), CSVUtils.replaceComma(cause),
                CSVUtils.replaceComma(status), CSVUtils.replaceComma(comments),
                isActionDefectAsString()});
    }

    @Override
    public String toString() {
        // Includes every field except inspectionDate; a null string field prints as the text null.
        return "Defect{" +
                "defectUUID='" + defectUuid + '\'' +
                ", inspectionUUID='" + inspectionUuid + '\'' +
                ", propertyUUID='" + propertyUuid + '\'' +
                ", defectID=" + defectId +
                ", backendDefectID=" + backendDefectId +
                ", inspectionID=" + inspectionId +
                ", inspectorID=" + inspectorId +
                ", propertyID=" + propertyId +
                ", item='" + item + '\'' +
                ", location='" + location + '\'' +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                ", cause='" + cause + '\'' +
                ", comments='" + comments + '\'' +
                ", origin='" + inspectionType + '\'' +
                ", toBeActioned='" + toBeActioned + '\'' +
                ", actionDefect=" + actionDefect +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                ", syncedOn=" + syncedOn +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags value is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 21 values; the Parcel constructor must read them in the same order and type, so a
        // field added here must be added at the same position there.
        dest.writeString(this.defectUuid);
        dest.writeString(this.inspectionUuid);
        dest.writeString(this.propertyUuid);
        dest.writeLong(this.defectId);
        dest.writeLong(this.backendDefectId);
        dest.writeLong(this.inspectionId);
        dest.writeLong(this.inspectorId);
        dest.writeLong(this.propertyId);
        dest.writeString(this.item);
        dest.writeString(this.location);
        dest.writeString(this.description);
        dest.writeString(this.status);
        dest.writeString(this.cause);
        dest.writeString(this.comments);
        dest.writeString(this.inspectionType);
        dest.writeString(this.toBeActioned);
        // The boolean goes out as a byte, 1 for true and 0 for false.
        dest.writeByte(this.actionDefect ? (byte) 1 : (byte) 0);
        dest.writeLong(this.createdOn);
        dest.writeLong(this.inspectionDate);
        dest.writeLong(this.updatedOn);
        dest.writeLong(this.syncedOn);
    }

    /**
     * Reads back in the order writeToParcel wrote; a mismatch in one position shifts every later
     * field.
     */
    protected Defect(Parcel in) {
        this.defectUuid = in.readString();
        this.inspectionUuid = in.readString();
        this.propertyUuid = in.readString();
        this.defectId = in.readLong();
        this.backendDefectId = in.readLong();
        this.inspectionId = in.readLong();
        this.inspectorId = in.readLong();
        this.propertyId = in.readLong();
        this.item = in.readString();
        this.location = in.readString();
        this.description = in.readString();
        this.status = in.readString();
        this.cause = in.readString();
        this.comments = in.readString();
        this.inspectionType = in.readString();
        this.toBeActioned = in.readString();
        // Any non-zero byte reads back as true.
        this.actionDefect = in.readByte() != 0;
        this.createdOn = in.readLong();
        this.inspectionDate = in.readLong();
        this.updatedOn = in.readLong();
        this.syncedOn = in.readLong();
    }

    /**
     * Android looks up this static field to rebuild Defect objects from a parcel; newArray makes
     * arrays of the requested size.
     */
    public static final Creator<Defect> CREATOR = new Creator<Defect>() {
        @Override
        public Defect createFromParcel(Parcel source) {
            return new Defect(source);
        }

        @Override
        public Defect[] newArray(int size) {
            return new Defect[size];
        }
    };
}
