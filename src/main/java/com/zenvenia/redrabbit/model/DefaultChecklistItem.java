/*
 * Models one template checklist entry that belongs to a set. It is read from JSON through the
 * SerializedName keys or built directly, and is turned into database values by getContentValues.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

public class DefaultChecklistItem {

    /**
     * Has no SerializedName. setChecklistItemSetUUID assigns it so that getContentValues writes a
     * set_uuid.
     */
    private String checklistItemSetUUID;
    @SerializedName("DefaultChecklistItemUUID")
    private String itemUUID;
    @SerializedName("Item")
    private String item;
    @SerializedName("SequenceNumber")
    private int sequenceNumber;
    @SerializedName("LastUpdatedOn")
    private long updatedOn;
    @SerializedName("DeletedOn")
    private long deletedOn;

    public DefaultChecklistItem(String checklistItemSetUUID, String itemUUID, String item,
                                int sequenceNumber, long updatedOn) {
        this.checklistItemSetUUID = checklistItemSetUUID;
        this.itemUUID = itemUUID;
        this.item = item;
        this.sequenceNumber = sequenceNumber;
        this.updatedOn = updatedOn;
    }

    /**
     * deletedOn is not written, so deletion is reported only through isDeleted.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("set_uuid", checklistItemSetUUID);
        values.put("uuid", itemUUID);
        values.put("item", item);
        values.put("sequence_number", sequenceNumber);
        values.put("updated_on", updatedOn);
        return values;
    }

    public String getItem() {
        return item;
    }

    public String getItemUUID() {
        return itemUUID;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    /**
     * Any positive deletedOn counts as deleted; zero means the item is live.
     */
    public boolean isDeleted() {
        return (deletedOn > 0);
    }

    public void setChecklistItemSetUUID(String checklistItemSetUUID) {
        this.checklistItemSetUUID = checklistItemSetUUID;
    }

    @Override
    public String toString() {
        return "DefaultChecklistItem{" +
                "checklistItemSetUUID='" + checklistItemSetUUID + '\'' +
                ", itemUUID='" + itemUUID + '\'' +
                ", item='" + item + '\'' +
                ", updatedOn=" + updatedOn +
                '}';
    }
}
