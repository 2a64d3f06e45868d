/*
 * Models one property photo as a mutable record that links it to an inspection, property,
 * checklist area and item, and defect, and records where its bytes live, its copy origin and its
 * lifecycle timestamps. Instances come from one of three constructors, from JSON through the
 * @SerializedName mappings, or from a Parcel. The same state leaves as a database row through
 * getContentValues, as a Parcel through writeToParcel, or as display URLs that prefer a local file
 * over a remote S3 thumbnail. copyChecklistImage moves a photo to another checklist item while
 * keeping a pointer to the first photo in any chain of copies.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.util.UUID;

/**
 * Abstraction for property image (photo).
 * Source of a property image can be checklist item, inspection or defect. It also can be deleted.
 * Contains information about inspection where image was taken, property where image was taken (during the inspection)
 * and checklist item for which image was taken.
 */
public class Image implements Parcelable {

  public final static String SELECTED_IMAGE = "Image";
  /**
   * Starts at -1, and in this class only the Parcel constructor changes it, so images built any
   * other way store -1 in backend_photo_id.
   */
  private long backendPhotoID = -1L;

  /**
   * Set only by the full and Parcel constructors. It is carried through Parcels, but
   * getContentValues never writes it to a row.
   */
  private long photoID;

  // UUIDs are set either locally or received from API
  @SerializedName("PhotoUUID")
  private String photoUUID;
  @SerializedName("DefectUUID")
  private String defectUUID;
  // Null when image is not directly linked to checklist item
  @SerializedName("ChecklistItemUUID")
  private String checklistItemUUID;
  private String checklistAreaUUID;
  @SerializedName("InspectionUUID")
  private String inspectionUUID;
  @SerializedName("PropertyUUID")
  private String propertyUUID;

  /**
   * This is the field whose non-empty value makes isStoredOnS3 true and makes copyChecklistImage
   * copy the S3 fields. The thumbnail URLs are built from s3ObjectKey instead.
   */
  @SerializedName("DocumentURL")
  private String s3PhotoPath;
  @SerializedName("S3BucketName")
  private String s3BucketName;
  @SerializedName("S3ObjectKey")
  private String s3ObjectKey;
  @SerializedName("S3UploadedOn")
  private long s3CreatedOn;

  @SerializedName("Name")
  private String photoName;
  // absolute path on device when images was taken or copied.
  // Can be null if image is not available locally and should be downloaded from S3 to view.
  private String localPhotoPath;

  /**
   * A null or empty value, or one equal to photoUUID, makes isOriginalImage true.
   */
  @SerializedName("OriginPhotoUUID")
  private String originUUID;               // added for copied photos
  @SerializedName("OriginInspectionUUID")
  private String originInspectionUUID;     // added for copied photos
  @SerializedName("OriginInspectionType")
  private String originInspectionType;     // added for copied photos
  @SerializedName("OriginInspectionDate")
  private long originInspectionDate;     // added for copied photos

  @SerializedName("CreatedOn")
  private long createdOn;
  private long updatedOn;
  /**
   * Stored in the last_sync column by getContentValues.
   */
  private long syncedOn;    // when synced with backend
  @SerializedName("DeletedOn")
  private long deletedOn;

  /**
   * Assigned only when restored from a Parcel, so instances built from the constructors store 0 in
   * inspection_id.
   */
  private long inspectionID;

  /**
   * areaName and areaSequenceNumber travel through Parcels and toString but are not part of
   * getContentValues.
   */
  private String areaName;
  private String areaSequenceNumber;

  /**
   * Mirrors the stored columns. backendPhotoID and inspectionID are not parameters and keep their
   * defaults of -1 and 0.
   */
  public Image(long photoID, String photoUUID, String defectUUID, String checklistItemUUID,
               String checklistAreaUUID, String inspectionUUID, String propertyUUID, String photoName,
               String s3PhotoPath, String s3BucketName, String s3ObjectKey, long s3CreatedOn,
               String localPhotoPath, String originUUID, String originInspectionUUID, String originInspectionType,
               long originInspectionDate, long createdOn, long updatedOn, long syncedOn, long deletedOn) {
    this.photoID = photoID;
    this.photoUUID = photoUUID;
    this.defectUUID = defectUUID;
    this.checklistItemUUID = checklistItemUUID;
    this.checklistAreaUUID = checklistAreaUUID;
    this.inspectionUUID = inspectionUUID;
    this.propertyUUID = propertyUUID;
    this.s3PhotoPath = s3PhotoPath;
    this.s3BucketName = s3BucketName;
    this.s3ObjectKey = s3ObjectKey;
    this.s3CreatedOn = s3CreatedOn;
    this.photoName = photoName;
    this.localPhotoPath = localPhotoPath;
    this.originUUID = originUUID;
    this.originInspectionUUID = originInspectionUUID;
    this.originInspectionType = originInspectionType;
    this.originInspectionDate = originInspectionDate;
    this.createdOn = createdOn;
    this.updatedOn = updatedOn;
    this.syncedOn = syncedOn;
    this.deletedOn = deletedOn;
  }

  /**
   * Uses the caller's UUID as given. originUUID stays null, so the result counts as an original
   * image, and the long fields left unset stay 0, so it is not deleted.
   */
  public Image(String photoUUID, String inspectionUUID, String propertyUUID,
               String photoName, String localPhotoPath, long createdOn) {
    this.photoUUID = photoUUID;
    this.inspectionUUID = inspectionUUID;
    this.propertyUUID = propertyUUID;
    this.photoName = photoName;
    this.localPhotoPath = localPhotoPath;
    this.createdOn = createdOn;
  }

  // UUID is generated on instances created for new photos.
  public Image(String inspectionUUID, String propertyUUID, String checklistAreaUUID,
               String checklistItemUUID, String photoName, String localPhotoPath) {
    // A fresh random UUID means a new photo never collides with an existing photoUUID.
    // copyChecklistImage relies on this to give each copy its own identity.
    photoUUID = UUID.randomUUID().toString();
    this.inspectionUUID = inspectionUUID;
    this.propertyUUID = propertyUUID;
    this.checklistAreaUUID = checklistAreaUUID;
    this.checklistItemUUID = checklistItemUUID;
    this.photoName = photoName;
    this.localPhotoPath = localPhotoPath;
    createdOn = System.currentTimeMillis();
  }

  /** Creates a copy of the supplied image.
   * @param propertyUUID UUID of the property.
   * @param inspectionType Inspection type name.
   * @param inspectionDate Inspection date.
   * @param newItem New checklist item the image is copied to.
   * @param image The image to be copied.
   * @return The copied image.
   */
  public static Image copyChecklistImage(String propertyUUID, String inspectionType, long inspectionDate,
  ChecklistItem newItem, Image image){
    String TAG = LogUtils.makeLogTag("COPY_IMAGE");
    LogUtils.LOGI(TAG, "Original:" +image.toString());

    // The copy gets a new photoUUID and the target item's inspection, area and item UUIDs. It
    // shares the source's localPhotoPath, so both images point at the same file on the device.
    Image copiedImage = new Image(newItem.getInspectionUUID(), propertyUUID, newItem.getAreaUUID(),
        newItem.getItemUUID(), image.getPhotoName(), image.getLocalPhotoPath());
    // setting the origin of the photo
    copiedImage.originUUID = image.getOriginUUID();
    // Both getters fall back to the source's own photoUUID and inspectionUUID when the source is
    // an original. So copying A to B and then B to C leaves C pointing at A, not at B.
    copiedImage.originInspectionUUID = image.getOriginInspectionUUID();
    // An original source has no origin type or date of its own, so the caller's inspectionType and
    // inspectionDate are recorded as the origin. A copied source passes on the values it already
    // holds.
    if (image.isOriginalImage()){
      copiedImage.originInspectionType = inspectionType;
      copiedImage.originInspectionDate = inspectionDate;
    }
    else {
      copiedImage.originInspectionType = image.getOriginInspectionType();
      copiedImage.originInspectionDate = image.getOriginInspectionDate();
    }
    // S3 fields are carried over only when the source has a non-empty s3PhotoPath. Otherwise the
    // copy keeps them null and 0, and isStoredOnS3 is false for it.
    if (image.getS3PhotoPath() != null  && !image.getS3PhotoPath().isEmpty()){
      copiedImage.s3BucketName = image.getS3BucketName();
      copiedImage.s3ObjectKey = image.getS3ObjectKey();
      copiedImage.s3CreatedOn = image.getS3CreatedOn();
      copiedImage.s3PhotoPath = image.getS3PhotoPath();
    }
    // This replaces the current time set by the constructor, so the copy keeps the source's
    // creation time. updatedOn records when the copy was made.
    copiedImage.createdOn = image.getCreatedOn();
    copiedImage.updatedOn = System.currentTimeMillis();
    LogUtils.LOGI(TAG, "New     :" +copiedImage.toString());
    return copiedImage;
  }
  public String getAreaName() {
    return areaName;
  }

  public long getBackendPhotoID() {
    return backendPhotoID;
  }

  public String getChecklistAreaUUID() {
    return checklistAreaUUID;
  }

  public String getChecklistItemUUID() {
    return checklistItemUUID;
  }

  /**
   * Keys are the photo table's column names. Note that localPhotoPath is stored as photo_uri and
   * syncedOn as last_sync.
   */
  public ContentValues getContentValues() {
    ContentValues photoValues = new ContentValues();
    photoValues.put("backend_photo_id", backendPhotoID);
    photoValues.put("inspection_id", inspectionID);
    photoValues.put("photo_uuid", photoUUID);
    photoValues.put("defect_uuid", defectUUID);
    photoValues.put("checklist_item_uuid", checklistItemUUID);
    photoValues.put("checklist_item_area_uuid", checklistAreaUUID);
    photoValues.put("inspection_uuid", inspectionUUID);
    photoValues.put("property_uuid", propertyUUID);
    photoValues.put("photo_name", photoName);
    photoValues.put("photo_uri", localPhotoPath);
    photoValues.put("s3_photo_path", s3PhotoPath);
    photoValues.put("s3_bucket_name", s3BucketName);
    photoValues.put("s3_object_key", s3ObjectKey);
    photoValues.put("s3_created_on", s3CreatedOn);
    photoValues.put("origin_uuid", originUUID);
    photoValues.put("origin_inspection_uuid", originInspectionUUID);
    photoValues.put("origin_inspection_type", originInspectionType);
    photoValues.put("origin_inspection_date", originInspectionDate);
    photoValues.put("created_on", createdOn);
    photoValues.put("updated_on", updatedOn);
    photoValues.put("last_sync", syncedOn);
    photoValues.put("deleted_on", deletedOn);

    return photoValues;
  }

  public String getCopiedPhotoDescription(){
    // Reads only originInspectionDate, formatted by DateUtils, and originInspectionType. Both are
    // set by copyChecklistImage or by JSON.
    return "Photo copied from " + DateUtils.toMonthDateFormat(originInspectionDate) + " " + originInspectionType + " inspection";
  }
  public long getCreatedOn() {
    return createdOn;
  }

  public String getDefectUUID() {
    return defectUUID;
  }

  public String getDeleteFlag() {
    // Any positive deletedOn counts as deleted, the same test isDeleted uses. Zero or a negative
    // value gives "No".
    return deletedOn > 0 ? "Yes" : "No";
  }

  public long getDeletedOn() {
    return deletedOn;
  }

  public String getFileUrlToLoad(int thumbnailSize, boolean highResolution) {
    String source = "";
    if (getLocalPhotoPath() != null) {
      File imageFile = new File(getLocalPhotoPath());
      if (imageFile.exists()) {
        source = "file://" + getLocalPhotoPath();
      }
    }
    // An empty source here means there is no usable local file.
    if (source.isEmpty() && getS3PhotoPath() != null) {
      // 1 requests the medium thumbnail
      if (thumbnailSize == 1){
        source = "https://s3-eu-west-1.amazonaws.com/rr-resources-thumbs/thumbnails/md/" + s3ObjectKey;
      }
      else if (highResolution){
        source = "https://s3-eu-west-1.amazonaws.com/rr-resources-thumbs/thumbnails/sm/" + s3ObjectKey;
      }
    }
    return source;
  }

  public String getInspectionUUID() {
    return inspectionUUID;
  }

  public String getLocalPhotoPath() {
    return localPhotoPath;
  }

  public String getMediumThumbnailUrl() {
    String source;
    if (getLocalPhotoPath() != null) {
      source = "file://" + getLocalPhotoPath();
    }
    else {
      // The remote URL always uses s3ObjectKey, whether or not s3PhotoPath is set.
      source = "https://s3-eu-west-1.amazonaws.com/rr-resources-thumbs/thumbnails/md/" + s3ObjectKey;
    }
    return source;
  }

  public long getOriginInspectionDate() {
    return originInspectionDate;
  }

  public String getOriginInspectionType() {
    return originInspectionType;
  }

  //If the image is not a copy, return the current inspectionUUID, otherwise the origin one.
  public String getOriginInspectionUUID() {
    return isOriginalImage() ? inspectionUUID : originInspectionUUID;
  }

  //If the image is not a copy, return the photoUUID of this image, otherwise the origin one.
  public String getOriginUUID() {
    return isOriginalImage() ? photoUUID : originUUID;
  }

  public long getPhotoID() {
    return photoID;
  }

  public String getPhotoName() {
    return photoName;
  }

  public String getPhotoUUID() {
    return photoUUID;
  }

  public String getPropertyUUID() {
    return propertyUUID;
  }

  public String getS3BucketName() {
    return s3BucketName;
  }

  public long getS3CreatedOn() {
    return s3CreatedOn;
  }

  public String getS3ObjectKey() {
    return s3ObjectKey;
  }

  public String getS3PhotoPath() {
    return s3PhotoPath;
  }

  /**
   * Same choice as getMediumThumbnailUrl, except that an empty local path also falls through to
   * the sm S3 thumbnail.
   */
  public String getSmallThumbnailUrl(){
    String source;
    if (getLocalPhotoPath() != null && !getLocalPhotoPath().isEmpty()) {
      source = "file://" + getLocalPhotoPath();
    }
    else {
      source = "https://s3-eu-west-1.amazonaws.com/rr-resources-thumbs/thumbnails/sm/" + s3ObjectKey;
    }
    return source;
  }

  public long getUpdatedOn() {
    return updatedOn;
  }

  public boolean isDeleted() {
    return deletedOn > 0;
  }
  public boolean isOriginalImage() {
    // Example: originUUID "x" and photoUUID "x" gives true; originUUID "x" and photoUUID "y" gives
    // false. When originUUID is non-empty, photoUUID must be non-null or equals throws a
    // NullPointerException.
    return ((originUUID == null) || originUUID.isEmpty() || (photoUUID.equals(originUUID)));
  }

  public boolean isStoredOnDevice() {
    return (localPhotoPath != null && !localPhotoPath.isEmpty());
  }

  public boolean isStoredOnS3() {
    return (s3PhotoPath != null && !s3PhotoPath.isEmpty());
  }

  /**
   * Constructs S3 object key for the image.
   *
   * @return S3 object key.
   */
  public String makeS3ObjectKey() {
    // Example: photoUUID "abc" with photoName null gives "abc/" plus the current time in
    // milliseconds plus ".jpg". Two calls on an unnamed image therefore give different keys, and
    // the key only stays with the image once passed to setS3ObjectKey.
    String fileName = (photoName == null || photoName.isEmpty() ?
                       String.valueOf(System.currentTimeMillis()) :
                       CSVUtils.safeFileName(photoName));
    // The whole file name is lower-cased, including the safeFileName result.
    return this.getPhotoUUID() + "/" + fileName.toLowerCase() + ".jpg";
  }

  public void setAreaName(String areaName) {
    this.areaName = areaName;
  }

  public void setAreaSequenceNumber(String areaSequenceNumber) {
    this.areaSequenceNumber = areaSequenceNumber;
  }

  public void setChecklistAreaUUID(String checklistAreaUUID) {
    this.checklistAreaUUID = checklistAreaUUID;
  }

  public void setDefectUUID(String defectUUID) {
    this.defectUUID = defectUUID;
  }

  public void setInspectionUUID(String inspectionUUID) {
    this.inspectionUUID = inspectionUUID;
  }

  public void setPhotoUUID(String photoUUID) {
    this.photoUUID = photoUUID;
  }

  public void setPropertyUUID(String propertyUUID) {
    this.propertyUUID = propertyUUID;
  }

  public void setS3BucketName(String s3BucketName) {
    this.s3BucketName = s3BucketName;
  }

  public void setS3CreatedOn(long s3CreatedOn) {
    this.s3CreatedOn = s3CreatedOn;
  }

  public void setS3ObjectKey(String s3ObjectKey) {
    this.s3ObjectKey = s3ObjectKey;
  }

  public void setS3PhotoPath(String s3PhotoPath) {
    this.s3PhotoPath = s3PhotoPath;
  }

  public void setSyncedOn(long syncedOn) {
    this.syncedOn = syncedOn;
  }

  @Override
  public String toString() {
    return "Image{" +
           "backendPhotoID=" + backendPhotoID +
           ", photoID=" + photoID +
           ", inspectionID=" + inspectionID +
           ", photoUUID='" + photoUUID + '\'' +
           ", defectUUID='" + defectUUID + '\'' +
           ", inspectionUUID='" + inspectionUUID + '\'' +
           ", propertyUUID='" + propertyUUID + '\'' +
           ", checklistItemUUID='" + checklistItemUUID + '\'' +
           ", s3PhotoPath='" + s3PhotoPath + '\'' +
           ", s3BucketName='" + s3BucketName + '\'' +
           ", s3ObjectKey='" + s3ObjectKey + '\'' +
           ", s3CreatedOn=" + s3CreatedOn +
           ", createdOn=" + createdOn +
           ", photoName='" + photoName + '\'' +
           ", localPhotoPath='" + localPhotoPath + '\'' +
           ", areaName='" + areaName + '\'' +
           ", areaSequenceNumber='" + areaSequenceNumber + '\'' +
           ", checklistAreaUUID='" + checklistAreaUUID + '\'' +
           ", syncedOn=" + syncedOn +
           ", updatedOn=" + updatedOn +
           ", deletedOn=" + deletedOn +
           ", originUUID='" + originUUID + '\'' +
           ", originInspectionUUID='" + originInspectionUUID + '\'' +
           ", originInspectionType='" + originInspectionType + '\'' +
           ", originInspectionDate=" + originInspectionDate +
           '}';
  }

  @Override
  public int describeContents() {
    // Zero means the Parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcels are read by position, so this write order must match the read order in Image(Parcel)
    // exactly. A field added in one place must be added at the same position in the other.
    dest.writeLong(this.photoID);
    dest.writeString(this.photoUUID);
    dest.writeString(this.defectUUID);
    dest.writeString(this.checklistItemUUID);
    dest.writeString(this.checklistAreaUUID);
    dest.writeString(this.inspectionUUID);
    dest.writeString(this.propertyUUID);
    dest.writeLong(this.inspectionID);
    dest.writeLong(this.backendPhotoID);
    dest.writeString(this.photoName);
    dest.writeString(this.localPhotoPath);
    dest.writeString(this.s3PhotoPath);
    dest.writeString(this.s3BucketName);
    dest.writeString(this.s3ObjectKey);
    dest.writeString(this.originUUID);
    dest.writeString(this.originInspectionUUID);
    dest.writeString(this.originInspectionType);
    dest.writeLong(this.originInspectionDate);
    dest.writeLong(this.s3CreatedOn);
    dest.writeLong(this.createdOn);
    dest.writeLong(this.updatedOn);
    dest.writeLong(this.syncedOn);
    dest.writeLong(this.deletedOn);
    dest.writeString(this.areaName);
    dest.writeString(this.areaSequenceNumber);
  }

  /**
   * Reads fields in the same order writeToParcel wrote them. A mismatch would silently shift
   * values into the wrong fields.
   */
  protected Image(Parcel in) {
    this.photoID = in.readLong();
    this.photoUUID = in.readString();
    this.defectUUID = in.readString();
    this.checklistItemUUID = in.readString();
    this.checklistAreaUUID = in.readString();
    this.inspectionUUID = in.readString();
    this.propertyUUID = in.readString();
    this.inspectionID = in.readLong();
    this.backendPhotoID = in.readLong();
    this.photoName = in.readString();
    this.localPhotoPath = in.readString();
    this.s3PhotoPath = in.readString();
    this.s3BucketName = in.readString();
    this.s3ObjectKey = in.readString();
    this.originUUID = in.readString();
    this.originInspectionUUID = in.readString();
    this.originInspectionType = in.readString();
    this.originInspectionDate = in.readLong();
    this.s3CreatedOn = in.readLong();
    this.createdOn = in.readLong();
    this.updatedOn = in.readLong();
    this.syncedOn = in.readLong();
    this.deletedOn = in.readLong();
    this.areaName = in.readString();
    this.areaSequenceNumber = in.readString();
  }

  /**
   * Android finds this creator by reflection, so it must stay public static final and be named
   * CREATOR.
   */
  public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
    @Override
    public Image createFromParcel(Parcel source) {
      return new Image(source);
    }

    @Override
    public Image[] newArray(int size) {
      return new Image[size];
    }
  };
}
