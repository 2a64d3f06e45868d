/*
 * Holds one property inspection in three forms: as Gson reads it from server JSON, as a local
 * database row through getContentValues, and as a Parcel passed between Android components.
 * getStatus turns the raw status into a display status using the deletion and archive timestamps.
 * getContentValues and isStatus both read that display value, so the order of checks in getStatus
 * decides what is stored and what matches. The defect, image and checklist-area lists arrive only
 * from JSON, and their getters return an empty list when a list is null. getDataIntegrity and
 * needsUUIDS let callers spot records that lack identifying UUIDs.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.DateUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Inspection  implements Parcelable {
    public static final String SELECTED_INSPECTION = "Inspection";
    /**
     * These are the two reporting-type values this class compares against. getReportingType
     * returns DEFECT when no type is set, and CreateNewInspection assigns CHECKLIST.
     */
    public static final String DEFECT = "Defects";
    public static final String CHECKLIST = "Checklist";

    /**
     * These are the markers getDataIntegrity returns. The backing field defaults to 0, which
     * equals INTEGRITY_BAD, so an inspection reads as bad until setDataIntegrity stores another
     * value.
     */
    public static final int INTEGRITY_CONFIRMED = 100;
    public static final int INTEGRITY_BAD = 0;

    /**
     * Fields marked with SerializedName are filled by Gson from the JSON key named in each
     * annotation. Renaming a key stops that field from being populated.
     */
    @SerializedName("InspectionUUID")
    private String inspectionUUID;

    @SerializedName("InspectorUUID")
    private String inspectorUUID;

    @SerializedName("PropertyUUID")
    private String propertyUUID;

    @SerializedName("InspectionID")
    private long inspectionID;

    @SerializedName("InspectorID")
    private long inspectorID;

    @SerializedName("PropertyID")
    private long propertyID;

    @SerializedName("DateAndTime")
    private long inspectionDate;

    @SerializedName("PropertyName")
    private String propertyReference;

    @SerializedName("FullAddress")
    private String address;

    @SerializedName("Type")
    private String type;

    @SerializedName("ReportingType")
    private String reportingType;

    @SerializedName("GeneralComments")
    private String comments;

    @SerializedName("Status")
    private String status;

    @SerializedName("Landlord")
    private String landlordName;

    @SerializedName("LandlordEmail")
    private String landlordEmail;

    @SerializedName("LandlordMobile")
    private String landlordMobile;

    @SerializedName("TenantId")
    private long tenantId;

    @SerializedName("Tenant")
    private String tenantName;

    @SerializedName("TenantEmail")
    private String tenantEmail;

    @SerializedName("TenantMobile")
    private String tenantMobile;

    /**
     * Any value above zero marks the inspection deleted or archived, and the default of zero means
     * neither. isDeleted and isArchived read these values, and getStatus checks them before the
     * raw status.
     */
    @SerializedName("DeletedOn")
    private long deletedOn = 0;

    @SerializedName("ArchivedOn")
    private long archivedOn = 0;

    @SerializedName("DateLastModified")
    private long updatedOn;

    /**
     * The child lists come only from JSON. They are written neither to ContentValues nor to the
     * Parcel, so after unparcelling they are null and the getters fall back to empty lists.
     */
    @SerializedName("Defect_APIs")
    List<Defect> defectList;

    @SerializedName("Photo_APIs")
    List<Image> imageList;

    @SerializedName("InspectionArea_APIs")
    List<Area> checklistAreas;

    /**
     * Fields without SerializedName are filled locally, through their setters or the Parcel
     * constructor.
     */
    private long inspectionDateChangedOn = 0;
    private long inspectionStatusSyncedOn = 0;
    private String tenantFirstName;
    private String tenantLastName;

    private long syncedOn;
    private int dataIntegrity;

    /**
     * uploadContract is held only in memory. It is not parcelled or put into ContentValues, and
     * appears only in toString.
     */
    private UploadContract uploadContract;

    /**
     * Each constructor sets only the identifiers it is given; every other field keeps its default
     * of null or 0. Status and reporting type therefore start null, and getReportingType reports
     * DEFECT.
     */
    public Inspection(String inspectionUUID, String inspectorUUID, String propertyUUID) {
        this.inspectionUUID = inspectionUUID;
        this.inspectorUUID = inspectorUUID;
        this.propertyUUID = propertyUUID;
    }

    public Inspection(long inspectionID, String inspectionUUID, String inspectorUUID, String propertyUUID) {
        this.inspectionID = inspectionID;
        this.inspectionUUID = inspectionUUID;
        this.inspectorUUID = inspectorUUID;
        this.propertyUUID = propertyUUID;
    }

    public Inspection(long inspectionID) {
        this.inspectionID = inspectionID;
    }

    public Inspection() {
    }

    /**
     * Builds a locally created inspection with a fresh random inspection UUID, the current time in
     * milliseconds as its date, CHECKLIST reporting and the status Allocated. propertyUUID stays
     * null, so needsUUIDS is true and getDataIntegrity returns INTEGRITY_BAD until setPropertyUUID
     * is called.
     */
    public static Inspection CreateNewInspection(String inspectorUUID) {
        Inspection inspection = new Inspection();
        inspection.inspectorUUID = inspectorUUID;
        inspection.inspectionUUID = UUID.randomUUID().toString();
        inspection.inspectionDate = System.currentTimeMillis();
        inspection.reportingType = Inspection.CHECKLIST;
        inspection.status = "Allocated";

        return inspection;
    }

    /**
     * Compares the display status from getStatus, not the raw field, and ignores case. A deleted
     * inspection reports Deleted, which is not in this list, so it falls to the second branch in
     * getContentValues.
     */
    private boolean isStatusSyncable() {
        String inspectionStatus = getStatus();

        return "Allocated".equalsIgnoreCase(inspectionStatus) ||
                "scheduled".equalsIgnoreCase(inspectionStatus) ||
                "UploadingInspection".equalsIgnoreCase(inspectionStatus) ||
                "Completed".equalsIgnoreCase(inspectionStatus) ||
                "Uploaded".equalsIgnoreCase(inspectionStatus) ||
                "Retry".equalsIgnoreCase(inspectionStatus) ||
                "Archived".equalsIgnoreCase(inspectionStatus);
    }

    public String getAddress() {
        return address;
    }

    public List<Area> getChecklistAreas() {
        // The fallback list is created fresh on each call and never stored, so adding to it does
        // not change this inspection.
        return (checklistAreas == null) ? new ArrayList<>() : checklistAreas;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Maps fields to the local table's column names. The child lists and uploadContract are not
     * included.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("inspection_uuid", inspectionUUID);
        contentValues.put("property_uuid", propertyUUID);
        contentValues.put("inspector_uuid", inspectorUUID);
        contentValues.put("inspection_id", inspectionID);
        contentValues.put("inspector_id", inspectorID);
        contentValues.put("inspection_date", inspectionDate);
        contentValues.put("property_reference", propertyReference);
        contentValues.put("address", address);
        contentValues.put("type", type);
        contentValues.put("reporting_type", reportingType);
        contentValues.put("comments", comments);

        // A syncable display status is stored as it is, so a raw Uploaded is stored as Completed
        // and a raw scheduled as Allocated. A raw Inspection Done is stored as Completed. Any
        // other case, including a deleted inspection, leaves the status key out, so an update
        // leaves that column unchanged. For example, no timestamps set and status Uploaded gives
        // getStatus Completed, which is syncable, so Completed is stored.
        if (isStatusSyncable()) {
            contentValues.put("status", getStatus());
        } else if ("Inspection Done".equalsIgnoreCase(status)) {
            contentValues.put("status", "Completed");
        }

        contentValues.put("landlord_name", landlordName);
        contentValues.put("landlord_email", landlordEmail);
        contentValues.put("landlord_mobile", landlordMobile);
        contentValues.put("tenant_id", tenantId);
        contentValues.put("tenant_first_name", tenantFirstName);
        contentValues.put("tenant_last_name", tenantLastName);
        contentValues.put("tenant_name", tenantName);
        contentValues.put("tenant_email", tenantEmail);
        contentValues.put("tenant_mobile", tenantMobile);
        contentValues.put("last_mod", updatedOn);
        contentValues.put("last_sync", syncedOn);
        contentValues.put("deleted_on", deletedOn);
        contentValues.put("inspection_date_changed_on", inspectionDateChangedOn);

        return contentValues;
    }

    /**
     * A null or empty inspection or property UUID overrides the stored value with INTEGRITY_BAD.
     * Otherwise the stored value is returned, which is 0 until setDataIntegrity runs.
     */
    public int getDataIntegrity() {
        if (inspectionUUID == null || inspectionUUID.isEmpty() ||
                propertyUUID == null || propertyUUID.isEmpty()) {
            return INTEGRITY_BAD;
        }

        return dataIntegrity;
    }

    public List<Defect> getDefectList() {
        // Same fallback as getChecklistAreas: a new, detached empty list.
        return (defectList == null) ? new ArrayList<>() : defectList;
    }

    /**
     * Both formatters read the same inspectionDate millisecond value.
     */
    public String getFormattedInspectionDate() {
        return DateUtils.shortDayFormat(inspectionDate);
    }

    public String getFormattedInspectionTime() {
        return DateUtils.timeFormat(inspectionDate);
    }

    public List<Image> getImageList() {
        return (imageList == null) ? new ArrayList<>() : imageList;
    }

    public long getInspectionDate() {
        return inspectionDate;
    }

    public long getInspectionDateChangedOn() {
        return inspectionDateChangedOn;
    }

    /**
     * Null parts print as the text null. For example, reference 12 Oak Road and type Routine give
     * "12 Oak Road Routine Inspection".
     */
    public String getInspectionDescription() {
        return propertyReference + " " + type + " Inspection";
    }

    public long getInspectionID() {
        return inspectionID;
    }

    public long getInspectionStatusSyncedOn() {
        return inspectionStatusSyncedOn;
    }

    public String getInspectionUUID() {
        return inspectionUUID;
    }

    public String getInspectorUUID() {
        return inspectorUUID;
    }

    public String getLandlordEmail() {
        return landlordEmail;
    }

    public String getLandlordMobile() {
        return landlordMobile;
    }

    public String getLandlordName() {
        return landlordName;
    }

    public long getPropertyID() {
        return propertyID;
    }

    public String getPropertyReference() {
        return propertyReference;
    }

    public String getPropertyUUID() {
        return propertyUUID;
    }

    public String getReportingType() {
        // A null reporting type, as after the plain constructors or JSON without ReportingType,
        // counts as DEFECT, so isChecklistReport is false for it.
        if (reportingType == null) {
            return Inspection.DEFECT;
        }

        return reportingType;
    }

    /**
     * The order of checks matters. Deletion wins over archiving, and both win over the raw status.
     * After that, Uploaded shows as Completed and scheduled as Allocated, ignoring case. Any other
     * value, including null, passes through unchanged. For example, deletedOn 5 and archivedOn 7
     * with status Uploaded give Deleted.
     */
    public String getStatus() {
        if (isDeleted()) {
            return "Deleted";
        } else if (isArchived()) {
            return "Archived";
        } else if ("Uploaded".equalsIgnoreCase(status)) {
            return "Completed";
        } else if ("scheduled".equalsIgnoreCase(status)) {
            return "Allocated";
        } else {
            return status;
        }
    }

    public long getSyncedOn() {
        return syncedOn;
    }

    public String getTenantEmail() {
        return tenantEmail;
    }

    public String getTenantFirstName() {
        return tenantFirstName;
    }

    public long getTenantId() {
        return tenantId;
    }

    public String getTenantLastName() {
        return tenantLastName;
    }

    public String getTenantMobile() {
        return tenantMobile;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getType() {
        return type;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    /**
     * Returns false for both a null and an empty tenant name.
     */
    public boolean hasTenant() {
        return (getTenantName() != null && !getTenantName().isEmpty());
    }

    public boolean isArchived() {
        return archivedOn > 0;
    }

    public boolean isChecklistReport() {
        return Inspection.CHECKLIST.equalsIgnoreCase(getReportingType());
    }

    public boolean isDeleted() {
        return deletedOn > 0;
    }

    /**
     * Compares each argument, ignoring case, with the display status from getStatus, so
     * isStatus("Completed") is true for a raw Uploaded. Passing no arguments throws
     * InvalidParameterException. Each argument must be non-null, while a null status simply never
     * matches.
     */
    public boolean isStatus(String... status) {
        if (status.length <= 0) {
            throw new InvalidParameterException("You have to pass at least one status to check for in the isStatus method");
        }

        for (String stringToMatch : status) {
            if (stringToMatch.equalsIgnoreCase(getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only null counts as lacking here, so an empty UUID passes. getDataIntegrity, by contrast,
     * also rejects empty inspection and property UUIDs.
     */
    public boolean needsUUIDS() {
        return (inspectorUUID == null || propertyUUID == null || inspectionUUID == null);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDataIntegrity(int dataIntegrity) {
        this.dataIntegrity = dataIntegrity;
    }

    /**
     * Sets inspectionDateChangedOn, which getContentValues writes to the
     * inspection_date_changed_on column.
     */
    public void setDateChangedOn(long inspectionDateChangedOn) {
        this.inspectionDateChangedOn = inspectionDateChangedOn;
    }

    public void setDeletedOn(long deletedOn) {
        this.deletedOn = deletedOn;
    }

    public void setInspectionDate(long inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public void setInspectionStatusSyncedOn(long inspectionStatusSyncedOn) {
        this.inspectionStatusSyncedOn = inspectionStatusSyncedOn;
    }

    public void setLandlordEmail(String landlordEmail) {
        this.landlordEmail = landlordEmail;
    }

    public void setLandlordMobile(String landlordMobile) {
        this.landlordMobile = landlordMobile;
    }

    public void setLandlordName(String landlordName) {
        this.landlordName = landlordName;
    }

    public void setPropertyReference(String propertyReference) {
        this.propertyReference = propertyReference;
    }

    public void setPropertyUUID(String propertyUUID) {
        this.propertyUUID = propertyUUID;
    }

    public void setReportingType(String reportingType) {
        this.reportingType = reportingType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSyncedOn(long syncedOn) {
        this.syncedOn = syncedOn;
    }

    public void setTenantEmail(String tenantEmail) {
        this.tenantEmail = tenantEmail;
    }

    public void setTenantFirstName(String tenantFirstName) {
        this.tenantFirstName = tenantFirstName;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantLastName(String tenantLastName) {
        this.tenantLastName = tenantLastName;
    }

    public void setTenantMobile(String tenantMobile) {
        this.tenantMobile = tenantMobile;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setUploadContract(UploadContract uploadContract) {
        this.uploadContract = uploadContract;
    }

    public UploadContract getUploadContract() {
        return uploadContract;
    }

    /**
     * Columns come in this order: inspection UUID, property UUID, reference, formatted date, type,
     * comments. The free-text fields pass through CSVUtils.replaceComma, while the UUIDs go in
     * unchanged. Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
     */
    public List<String> toCSV() {
        return Arrays.asList(
                inspectionUUID,
                propertyUUID,
                CSVUtils.replaceComma(propertyReference),
                getFormattedInspectionDate(),
                CSVUtils.replaceComma(type),
                CSVUtils.replaceComma(comments)
        );
    }

    @Override
    public String toString() {
        return "Inspection{" +
                "inspectionUUID='" + inspectionUUID + '\'' +
                ", inspectorUUID='" + inspectorUUID + '\'' +
                ", propertyUUID='" + propertyUUID + '\'' +
                ", inspectionID=" + inspectionID +
                ", inspectorID=" + inspectorID +
                ", propertyID=" + propertyID +
                ", inspectionDate=" + inspectionDate +
                ", propertyReference='" + propertyReference + '\'' +
                ", address='" + address + '\'' +
                ", type='" + type + '\'' +
                ", comments='" + comments + '\'' +
                ", status='" + status + '\'' +
                ", reportingType='" + reportingType + '\'' +
                ", landlordName='" + landlordName + '\'' +
                ", landlordEmail='" + landlordEmail + '\'' +
                ", landlordMobile='" + landlordMobile + '\'' +
                ", tenantId=" + tenantId +
                ", tenantName='" + tenantName + '\'' +
                ", tenantEmail='" + tenantEmail + '\'' +
                ", tenantMobile='" + tenantMobile + '\'' +
                ", tenantFirstName='" + tenantFirstName + '\'' +
                ", tenantLastName='" + tenantLastName + '\'' +
                ", updatedOn=" + updatedOn +
                ", defectList=" + defectList +
                ", imageList=" + imageList +
                ", checklistAreaList=" + checklistAreas +
                ", syncedOn=" + syncedOn +
                ", deletedOn=" + deletedOn +
                ", archivedOn=" + archivedOn +
                ", inspectionDateChangedOn=" + inspectionDateChangedOn +
                ", inspectionStatusSyncedOn=" + inspectionStatusSyncedOn +
                ", dataIntegrity=" + dataIntegrity +
                ", uploadContract=" + uploadContract +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel has no field names, so this write order must match the read order in
        // Inspection(Parcel) exactly. A new field must go in at the same position in both.
        dest.writeString(this.inspectionUUID);
        dest.writeString(this.inspectorUUID);
        dest.writeString(this.propertyUUID);
        dest.writeLong(this.inspectionID);
        dest.writeLong(this.inspectorID);
        dest.writeLong(this.inspectionDate);
        dest.writeString(this.propertyReference);
        dest.writeString(this.address);
        dest.writeString(this.type);
        dest.writeString(this.reportingType);
        dest.writeString(this.comments);
        dest.writeString(this.status);
        dest.writeString(this.landlordName);
        dest.writeString(this.landlordEmail);
        dest.writeString(this.landlordMobile);
        dest.writeLong(this.tenantId);
        dest.writeString(this.tenantFirstName);
        dest.writeString(this.tenantLastName);
        dest.writeString(this.tenantName);
        dest.writeString(this.tenantEmail);
        dest.writeString(this.tenantMobile);
        dest.writeLong(this.updatedOn);
        dest.writeLong(this.syncedOn);
        dest.writeLong(this.deletedOn);
        dest.writeLong(this.archivedOn);
        dest.writeLong(this.inspectionDateChangedOn);
        dest.writeLong(this.inspectionStatusSyncedOn);
        dest.writeInt(this.dataIntegrity);
    }

    /**
     * Reads fields in the order writeToParcel wrote them. propertyID, the child lists and
     * uploadContract are not carried and come back at their defaults.
     */
    protected Inspection(Parcel in) {
        this.inspectionUUID = in.readString();
        this.inspectorUUID = in.readString();
        this.propertyUUID = in.readString();
        this.inspectionID = in.readLong();
        this.inspectorID = in.readLong();
        this.inspectionDate = in.readLong();
        this.propertyReference = in.readString();
        this.address = in.readString();
        this.type = in.readString();
        this.reportingType = in.readString();
        this.comments = in.readString();
        this.status = in.readString();
        this.landlordName = in.readString();
        this.landlordEmail = in.readString();
        this.landlordMobile = in.readString();
        this.tenantId = in.readLong();
        this.tenantFirstName = in.readString();
        this.tenantLastName = in.readString();
        this.tenantName = in.readString();
        this.tenantEmail = in.readString();
        this.tenantMobile = in.readString();
        this.updatedOn = in.readLong();
        this.syncedOn = in.readLong();
        this.deletedOn = in.readLong();
        this.archivedOn = in.readLong();
        this.inspectionDateChangedOn = in.readLong();
        this.inspectionStatusSyncedOn = in.readLong();
        this.dataIntegrity = in.readInt();
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Inspection> CREATOR = new Parcelable.Creator<Inspection>() {
        @Override
        public Inspection createFromParcel(Parcel source) {
            return new Inspection(source);
        }

        @Override
        public Inspection[] newArray(int size) {
            return new Inspection[size];
        }
    };
}
