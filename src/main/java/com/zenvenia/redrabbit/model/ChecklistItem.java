/*
 * Models one inspection checklist entry: its condition choices (cleanliness, damage, functioning),
 * comments, recommendation, its links to an area and an inspection, the item it was copied from,
 * verification state, timestamps and photos. Items are built new, loaded from database columns,
 * filled from JSON through the SerializedName keys, or restored from a Parcel. They go back out as
 * database values, as CSV cells, or into a Parcel. A copied item needs verification until
 * setVerifiedOn runs, or until setUpdatedOn runs and calls it. The UI helpers turn the stored
 * condition strings into radio button ids and styled text.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.github.iojjj.rcbs.RoundedCornersBackgroundSpan;
import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.GenerateTestChecklist;
import com.zenvenia.redrabbit.utils.StringUtils;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ChecklistItem implements Parcelable {

    public static final String CHECKLIST_ITEM = "ChecklistItem";

    /**
     * A value's position in each list decides which radio button the matching get...CheckedItemId
     * method returns, so reordering a list changes the button that gets checked.
     * populateWithTestValues also picks only from these lists.
     */
    private static final List<String> cleanlinessOptions =
            Arrays.asList("Clean", "Dirty", "Dusty", "Greasy", "Moldy", "Rusted");
    private static final List<String> functioningOptions = Arrays.asList("Working", "Not Working", "Faulty");
    private static final List<String> damageOptions =
            Arrays.asList("Undamaged", "Damaged", "Wear & Tear", "Broken", "Cracked", "Stained");

    /**
     * This id, together with areaUUID and inspectionUUID, is the only state that equals and
     * hashCode compare.
     */
    @SerializedName("ChecklistItemUUID")
    private String itemUUID;

    @SerializedName("InspectionAreaUUID")
    private String areaUUID;

    @SerializedName("InspectionUUID")
    private String inspectionUUID;

    /**
     * Has no SerializedName, is not written by getContentValues, and travels only through the
     * Parcel, toCSV and setArea.
     */
    private String area;
    @SerializedName("Item")
    private String item;

    @SerializedName("Cleanliness")
    private String cleanliness;

    @SerializedName("Functioning")
    private String functioning;

    @SerializedName("Damage")
    private String damage;

    @SerializedName("Comments")
    private String comments;

    @SerializedName("Recommendation")
    private String recommendation;

    @SerializedName("SequenceNumber")
    private int sequenceNumber;

    /**
     * Only writeToParcel and the Parcel constructor touch this field, which keeps the parcel
     * layout in step.
     */
    private String spareText;

    @SerializedName("OriginItemUUID")
    private String originItemUUID;

    @SerializedName("OriginInspectionUUID")
    private String originInspectionUUID;

    /**
     * Gson fills only this text form of "Verified"; isVerificationRequired reads the boolean below
     * and ignores this text.
     */
    @SerializedName("Verified")
    private String verifiedFlag;
    private boolean verified;

    @SerializedName("LastVerifiedOn")
    private long verifiedOn;

    @SerializedName("LastUpdatedOn")
    private long updatedOn;

    /**
     * Has no JSON key. setSynced stamps it and getContentValues stores it.
     */
    private long syncedOn;

    @SerializedName("CreatedOn")
    private long createdOn;

    @SerializedName("DeletedOn")
    private long deletedOn;

    /**
     * May be null after the full constructor or Gson; getPhotos swaps a null for an empty list on
     * first access.
     */
    @SerializedName("ChecklistItemPhoto_APIs")
    private List<Image> photos;

    /**
     * Creates a brand-new item with a random UUID and normalized item text. createdOn, updatedOn
     * and verifiedOn all share one clock reading. The item starts verified with no origin, so
     * isVerificationRequired is false.
     */
    public ChecklistItem(String inspectionUUID, String areaUUID, String item, int sequenceNumber) {
        this.inspectionUUID = inspectionUUID;
        this.areaUUID = areaUUID;
        this.item = StringUtils.normalizeInput(item);
        this.sequenceNumber = sequenceNumber;
        this.itemUUID = UUID.randomUUID().toString();
        createdOn = System.currentTimeMillis();
        updatedOn = createdOn;
        verifiedOn = createdOn;
        verified = true;
    }

    /**
     * Sets every persisted field exactly as given. Unlike the other constructor and setItem, it
     * does not normalize item. verifiedFlag stays null, so getVerifiedFlag reports the boolean,
     * and photos stays null.
     */
    public ChecklistItem(String itemUUID, String areaUUID, String inspectionUUID, String item, String cleanliness,
                         String functioning, String damage, String comments, String recommendation, int sequenceNumber,
                         String originItemUUID, String originInspectionUUID, boolean verified, long verifiedOn,
                         long updatedOn, long syncedOn, long createdOn, long deletedOn) {

        this.itemUUID = itemUUID;
        this.areaUUID = areaUUID;
        this.inspectionUUID = inspectionUUID;
        this.item = item;
        this.cleanliness = cleanliness;
        this.functioning = functioning;
        this.damage = damage;
        this.comments = comments;
        this.recommendation = recommendation;
        this.sequenceNumber = sequenceNumber;
        this.originItemUUID = originItemUUID;
        this.originInspectionUUID = originInspectionUUID;
        this.verified = verified;
        this.verifiedOn = verifiedOn;
        this.updatedOn = updatedOn;
        this.syncedOn = syncedOn;
        this.createdOn = createdOn;
        this.deletedOn = deletedOn;
    }

    /**
     * Collects the non-blank conditions in a fixed order: cleanliness, then damage, then
     * functioning. Both getCondition methods rely on this order, so "Dirty" with "Faulty" reads
     * "Dirty and Faulty" whatever order the fields were set in.
     */
    private ArrayList<String> getNonEmptyConditions() {
        ArrayList<String> conditions = new ArrayList<String>();
        if ((cleanliness != null) && (!cleanliness.isEmpty())) {
            conditions.add(cleanliness);
        }
        if ((damage != null) && (!damage.isEmpty())) {
            conditions.add(damage);
        }
        if ((functioning != null) && (!functioning.isEmpty())) {
            conditions.add(functioning);
        }
        return conditions;
    }

    /**
     * Builds a fresh item under the given area: it gets a new UUID and new created and updated
     * times, but keeps the item text, sequence number, conditions and comments. Recommendation and
     * photos are not carried over. The origin ids point back at the source, and verified is false,
     * so isVerificationRequired is true whenever the source's UUID is non-empty. verifiedOn keeps
     * the source's value.
     */
    public static ChecklistItem copyChecklistItem(Area area, ChecklistItem originalChecklistItem) {
        ChecklistItem copiedChecklistItem = new ChecklistItem(
                area.getInspectionUUID(),
                area.getUuid(),
                originalChecklistItem.getItem(),
                originalChecklistItem.getSequenceNumber()
        );
        copiedChecklistItem.setCleanliness(originalChecklistItem.getCleanliness());
        copiedChecklistItem.setFunctioning(originalChecklistItem.getFunctioning());
        copiedChecklistItem.setDamage(originalChecklistItem.getDamage());
        copiedChecklistItem.setComments(originalChecklistItem.getComments());
        copiedChecklistItem.setSequenceNumber(originalChecklistItem.getSequenceNumber());
        copiedChecklistItem.originItemUUID = originalChecklistItem.getItemUUID();
        copiedChecklistItem.originInspectionUUID = originalChecklistItem.getInspectionUUID();
        copiedChecklistItem.verified = false;
        copiedChecklistItem.verifiedOn = originalChecklistItem.getVerifiedOn();
        return copiedChecklistItem;
    }

    /**
     * Soft delete: only updated_on and deleted_on are set, so applying these values to a row keeps
     * its other columns. A non-zero deletedOn is what getDeleteFlag reports as "Yes".
     */
    public static ContentValues getDeleteMarkerContentValues() {
        ContentValues values = new ContentValues();
        values.put("updated_on", System.currentTimeMillis());
        values.put("deleted_on", System.currentTimeMillis());
        return values;
    }

    /**
     * Requires non-null itemUUID, areaUUID and inspectionUUID on this instance, because each is
     * dereferenced directly. Items with the same ids but different conditions or comments count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ChecklistItem.class != o.getClass()) return false;

        ChecklistItem that = (ChecklistItem) o;

        if (!itemUUID.equals(that.itemUUID)) return false;
        if (!areaUUID.equals(that.areaUUID)) return false;
        return inspectionUUID.equals(that.inspectionUUID);
    }

    /**
     * Combines the same three ids that equals compares, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = itemUUID.hashCode();
        result = 31 * result + areaUUID.hashCode();
        result = 31 * result + inspectionUUID.hashCode();
        return result;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAreaUUID() {
        return areaUUID;
    }

    public String getCleanliness() {
        return cleanliness;
    }

    /**
     * Looks up the exact, case-sensitive string. For example, "Dusty" is at index 2 and gives
     * R.id.clean3. Unknown text gives indexOf -1, which falls through to NO_ID.
     */
    public int getCleanlinessCheckedItemId() {
        if ((cleanliness == null) || (cleanliness.isEmpty())) {
            return RadioGroup.NO_ID;
        }
        int itemPosition = cleanlinessOptions.indexOf(cleanliness);
        switch (itemPosition) {
            case 0:
                return R.id.clean1;
            case 1:
                return R.id.clean2;
            case 2:
                return R.id.clean3;
            case 3:
                return R.id.clean4;
            case 4:
                return R.id.clean5;
            case 5:
                return R.id.clean6;
            default:
                return RadioGroup.NO_ID;
        }
    }

    public String getComments() {
        return comments;
    }

    /**
     * Plain-text join. Comments come first, and getRecommendationToSpan adds " | " only when both
     * parts are non-empty, so "Scuffed" with "Repaint" gives "Scuffed | Repaint".
     */
    public String getCommentsAndRecommendationToSpan() {
        String commentsSpan = "";
        if ((comments != null) && (!comments.isEmpty())) {
            commentsSpan += comments;
        }
        commentsSpan += getRecommendationToSpan();
        return commentsSpan;
    }

    /**
     * Colours the recommendation with the primary colour. Trace with comments "Scuffed" and
     * recommendation "Repaint": the text becomes "Scuffed | Repaint" (17 characters), and the span
     * starts at 17 - 7 - 1 = 9, the space just before "Repaint". Without comments, the start
     * offset stays 0 and only the recommendation is coloured.
     */
    public Spannable getCommentsSpan(Context context) {
        String commentsSpan = "";
        if ((comments != null) && (!comments.isEmpty())) {
            commentsSpan += comments;
        }
        if ((recommendation != null) && (!recommendation.isEmpty())) {
            int recommendationStartPosition = 0;
            if (commentsSpan.length() > 0) { // Put a whitespace between comments and recommendation
                commentsSpan += " ";
            }
            if (commentsSpan.length() > 1) { // Add a separator only if there are comments
                commentsSpan += "| ";
                recommendationStartPosition = 1;
            }
            commentsSpan += recommendation;
            Spannable commentsSpannable = new SpannableString(commentsSpan);
            // A flags value of 0 is passed, so no SPAN_ inclusive/exclusive mode is chosen
            // explicitly.
            commentsSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)),
                    (commentsSpan.length() - recommendation.length() - recommendationStartPosition),
                    commentsSpan.length(), 0);
            return commentsSpannable;
        }
        return new SpannableString(commentsSpan);
    }

    /**
     * Builds rounded pills for one to three conditions, joined with ", " and " and ". The pills
     * get the controls background while verification is pending and the selected colour otherwise.
     * With no conditions it returns null; hasCondition checks the same three fields, so a true
     * result there guarantees a non-null span here.
     */
    public Spannable getCondition(Context context) {
        ArrayList<String> conditions = getNonEmptyConditions();
        float cornersRadius = TypeConversionUtils.convertDpToPixel(4.0f);
        float padding = TypeConversionUtils.convertDpToPixel(4.0f);
        final int conditionBackgroundColor = ContextCompat.getColor(context,
                isVerificationRequired() ? R.color.controls_background : R.color.radio_button_selected_color);

        switch (conditions.size()) {
            case 1:
                return new RoundedCornersBackgroundSpan.TextPartsBuilder(context)
                        .setTextPadding(padding)
                        .setCornersRadius(cornersRadius)
                        .setSeparator(RoundedCornersBackgroundSpan.DEFAULT_SEPARATOR)
                        .addTextPart(conditions.get(0), conditionBackgroundColor)
                        .build();
            case 2:
                return new RoundedCornersBackgroundSpan.TextPartsBuilder(context)
                        .setTextPadding(padding)
                        .setCornersRadius(cornersRadius)
                        .setSeparator(RoundedCornersBackgroundSpan.DEFAULT_SEPARATOR)
                        .addTextPart(conditions.get(0), conditionBackgroundColor)
                        .addTextPart(" and ")
                        .addTextPart(conditions.get(1), conditionBackgroundColor)
                        .build();
            case 3:
                return new RoundedCornersBackgroundSpan.TextPartsBuilder(context)
                        .setTextPadding(padding)
                        .setCornersRadius(cornersRadius)
                        .setSeparator(RoundedCornersBackgroundSpan.DEFAULT_SEPARATOR)
                        .addTextPart(conditions.get(0), conditionBackgroundColor)
                        .addTextPart(", ")
                        .addTextPart(conditions.get(1), conditionBackgroundColor)
                        .addTextPart(" and ")
                        .addTextPart(conditions.get(2), conditionBackgroundColor)
                        .build();
        }
        return null;
    }

    /**
     * Writes every persisted column. area, spareText and photos are not included. The verified
     * column gets the "Yes"/"No" text from getVerifiedFlag, not a boolean.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", itemUUID);
        values.put("area_uuid", areaUUID);
        values.put("inspection_uuid", inspectionUUID);
        values.put("origin_item_uuid", originItemUUID);
        values.put("origin_inspection_uuid", originInspectionUUID);
        values.put("verified", getVerifiedFlag());
        values.put("verified_on", verifiedOn);
        values.put("item", item);
        values.put("comments", comments);
        values.put("recommendation", recommendation);
        values.put("sequence_number", sequenceNumber);
        values.put("cleanliness", cleanliness);
        values.put("functioning", functioning);
        values.put("damage", damage);
        values.put("updated_on", updatedOn);
        values.put("created_on", createdOn);
        values.put("synced_on", syncedOn);
        values.put("deleted_on", deletedOn);
        return values;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getDamage() {
        return damage;
    }

    /**
     * Same lookup as the cleanliness version, over damageOptions and the dam1 to dam6 ids.
     */
    public int getDamagedCheckedItemId() {
        if ((damage == null) || (damage.isEmpty())) {
            return RadioGroup.NO_ID;
        }
        int itemPosition = damageOptions.indexOf(damage);
        switch (itemPosition) {
            case 0:
                return R.id.dam1;
            case 1:
                return R.id.dam2;
            case 2:
                return R.id.dam3;
            case 3:
                return R.id.dam4;
            case 4:
                return R.id.dam5;
            case 5:
                return R.id.dam6;
            default:
                return RadioGroup.NO_ID;
        }
    }

    public String getDeleteFlag() {
        return ((deletedOn > 0) ? "Yes" : "No");
    }

    /**
     * Only three functioning options exist, so any index from 3 up, or a missing match, gives
     * NO_ID.
     */
    public int getFunctionalCheckedItemId() {
        if ((functioning == null) || (functioning.isEmpty())) {
            return RadioGroup.NO_ID;
        }
        int itemPosition = functioningOptions.indexOf(functioning);
        switch (itemPosition) {
            case 0:
                return R.id.func1;
            case 1:
                return R.id.func2;
            case 2:
                return R.id.func3;
            default:
                return RadioGroup.NO_ID;
        }
    }

    public String getFunctioning() {
        return functioning;
    }

    public String getInspectionUUID() {
        return inspectionUUID;
    }

    public String getItem() {
        return item;
    }

    public String getItemUUID() {
        return itemUUID;
    }

    /**
     * Stores the new empty list on the item, so anything a caller adds to the returned list stays
     * attached to this item.
     */
    public List<Image> getPhotos() {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        return photos;
    }

    public String getRecommendation() {
        return recommendation;
    }

    /**
     * Returns the recommendation, with " | " in front only when comments are also non-empty. An
     * empty or null recommendation gives "". For example, comments "Scuffed" with recommendation
     * "Repaint" gives " | Repaint".
     */
    public String getRecommendationToSpan() {
        String commentsSpan = "";
        if ((comments != null) && (!comments.isEmpty())) {
            if ((recommendation != null) && (!recommendation.isEmpty())) { // Separate comments and recommendation
                commentsSpan += (" | ");
            }
        }
        if (recommendation != null) {
            commentsSpan += (recommendation);
        }
        return commentsSpan;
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

    /**
     * A flag read from JSON or a parcel overrides the boolean until setVerifiedOn clears it. This
     * text is also what getContentValues stores in the verified column.
     */
    public String getVerifiedFlag() {
        if (verifiedFlag != null) {
            return verifiedFlag;
        }
        return (verified ? "Yes" : "No");
    }

    public long getVerifiedOn() {
        return verifiedOn;
    }

    public boolean hasComment() {
        return ((comments != null) && (!comments.isEmpty()));
    }

    public boolean hasCondition() {
        return (((cleanliness != null) && (!cleanliness.isEmpty()))
                || ((damage != null) && (!damage.isEmpty()))
                || ((functioning != null) && (!functioning.isEmpty())));
    }

    public boolean hasRecommendation() {
        return ((recommendation != null) && (!recommendation.isEmpty()));
    }

    /**
     * True only for a copied item, one with a non-empty originItemUUID, whose boolean verified is
     * still false.
     */
    public boolean isVerificationRequired() {
        return ((originItemUUID != null) && (!originItemUUID.isEmpty()) && (!verified));
    }

    /**
     * Each random pick comes from the option lists, so every get...CheckedItemId method afterwards
     * finds a button.
     */
    public void populateWithTestValues() {
        cleanliness = cleanlinessOptions.get(GenerateTestChecklist.getRandomIndex(cleanlinessOptions.size()));
        functioning = functioningOptions.get(GenerateTestChecklist.getRandomIndex(functioningOptions.size()));
        damage = damageOptions.get(GenerateTestChecklist.getRandomIndex(damageOptions.size()));
        comments = GenerateTestChecklist.getRandomComments();
        verified = true;
        verifiedOn = System.currentTimeMillis();
        updatedOn = System.currentTimeMillis();
    }

    public void setCleanliness(String cleanliness) {
        this.cleanliness = cleanliness;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDamage(String damage) {
        this.damage = damage;
    }

    public void setDeletedOn(long deletedOn) {
        this.deletedOn = deletedOn;
    }

    public void setFunctioning(String functioning) {
        this.functioning = functioning;
    }

    /**
     * Replaces the list reference; a null passed here is turned into an empty list by the next
     * getPhotos call.
     */
    public void setImageList(List<Image> imageList) {
        this.photos = imageList;
    }

    /**
     * Applies the same normalization as the new-item constructor.
     */
    public void setItem(String item) {
        this.item = StringUtils.normalizeInput(item);
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSynced() {
        syncedOn = System.currentTimeMillis();
    }

    /**
     * Editing a copied, unverified item counts as verifying it. setVerifiedOn runs first, and then
     * updatedOn is stamped from a separate clock reading.
     */
    public void setUpdatedOn() {
        if (isVerificationRequired()) {
            setVerifiedOn(System.currentTimeMillis());
        }
        updatedOn = System.currentTimeMillis();
    }

    /**
     * Setting a verification time always marks the item verified, replacing any flag read from
     * JSON or a parcel.
     */
    public void setVerifiedOn(long verifiedOn) {
        this.verifiedOn = verifiedOn;
        this.verified = true;
        this.verifiedFlag = null;
    }

    /**
     * Produces ten cells in a fixed column order. Free-text fields pass through
     * CSVUtils.replaceComma, and null conditions become empty strings.
     */
    public List<String> toCSV() {
        return Arrays.asList(
                itemUUID,
                areaUUID,
                CSVUtils.replaceComma(area),
                CSVUtils.replaceComma(item),
                (cleanliness == null ? "" : cleanliness),
                (damage == null ? "" : damage),
                (functioning == null ? "" : functioning),
                CSVUtils.replaceComma(comments),
                CSVUtils.replaceComma(recommendation),
                DateUtils.toStampFormat(createdOn)
        );
    }

    /**
     * Text-only twin of the Context version. It returns "" rather than null when there are no
     * conditions. With all three set, it gives, for example, "Clean, Undamaged and Working".
     */
    public String getCondition() {
        ArrayList<String> conditions = getNonEmptyConditions();
        switch (conditions.size()) {
            case 1: {
                return conditions.get(0);
            }
            case 2: {
                return conditions.get(0) + " and " + conditions.get(1);
            }
            case 3: {
                return conditions.get(0) + ", " + conditions.get(1) + " and " + conditions.get(2);
            }
            default: {
                return "";
            }
        }
    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field;
     * swapping any two lines would shift every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemUUID);
        dest.writeString(areaUUID);
        dest.writeString(inspectionUUID);
        dest.writeString(area);
        dest.writeString(item);
        dest.writeString(cleanliness);
        dest.writeString(functioning);
        dest.writeString(damage);
        dest.writeString(comments);
        dest.writeString(recommendation);
        dest.writeInt(sequenceNumber);
        dest.writeString(spareText);
        dest.writeString(originItemUUID);
        dest.writeString(originInspectionUUID);
        dest.writeString(verifiedFlag);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeLong(verifiedOn);
        dest.writeLong(updatedOn);
        dest.writeLong(syncedOn);
        dest.writeLong(createdOn);
        dest.writeLong(deletedOn);
        // A null photos list is written as null and comes back as null; getPhotos then replaces it
        // with an empty list.
        dest.writeTypedList(photos);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected ChecklistItem(Parcel in) {
        itemUUID = in.readString();
        areaUUID = in.readString();
        inspectionUUID = in.readString();
        area = in.readString();
        item = in.readString();
        cleanliness = in.readString();
        functioning = in.readString();
        damage = in.readString();
        comments = in.readString();
        recommendation = in.readString();
        sequenceNumber = in.readInt();
        spareText = in.readString();
        originItemUUID = in.readString();
        originInspectionUUID = in.readString();
        // Restoring the text flag keeps any "Verified" value from JSON in effect across parceling.
        verifiedFlag = in.readString();
        verified = in.readByte() != 0;
        verifiedOn = in.readLong();
        updatedOn = in.readLong();
        syncedOn = in.readLong();
        createdOn = in.readLong();
        deletedOn = in.readLong();
        photos = in.createTypedArrayList(Image.CREATOR);
    }

    /**
     * Android uses this static CREATOR to rebuild items and arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<ChecklistItem> CREATOR = new Parcelable.Creator<ChecklistItem>() {
        @Override
        public ChecklistItem createFromParcel(Parcel source) {
            return new ChecklistItem(source);
        }

        @Override
        public ChecklistItem[] newArray(int size) {
            return new ChecklistItem[size];
        }
    };
}
