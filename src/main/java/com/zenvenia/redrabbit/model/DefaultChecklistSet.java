/*
 * Models a named checklist template for a company, holding its template items. It is filled from
 * JSON through the SerializedName keys, including the nested item list, or built directly.
 * getContentValues turns only the set's own columns into database values. getItemsSpannable
 * renders the item names as rounded pills for display.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.Spannable;

import androidx.core.content.ContextCompat;

import com.github.iojjj.rcbs.RoundedCornersBackgroundSpan;
import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;

import java.util.List;

public class DefaultChecklistSet {

    @SerializedName("CompanyID")
    private long companyID;
    @SerializedName("DefaultChecklistSetUUID")
    private String uuid;
    @SerializedName("ChecklistSetName")
    private String name;
    @SerializedName("LastUpdatedOn")
    private long updatedOn;
    @SerializedName("DeletedOn")
    private long deletedOn;
    /**
     * Null until Gson fills it or setDefaultChecklistItemList runs. getItemsSpannable calls size()
     * on it, so the list must be set before that call.
     */
    @SerializedName("ChecklistItemDefinitions_API")
    private List<DefaultChecklistItem> defaultChecklistItems;

    public DefaultChecklistSet(long companyID, String uuid, String name, long updatedOn) {
        this.companyID = companyID;
        this.uuid = uuid;
        this.name = name;
        this.updatedOn = updatedOn;
    }

    public long getCompanyID() {
        return companyID;
    }

    /**
     * Neither the item list nor deletedOn is written; the items carry their own getContentValues.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("company_id", companyID);
        values.put("name", name);
        values.put("updated_on", updatedOn);
        return values;
    }

    public List<DefaultChecklistItem> getDefaultChecklistItemList() {
        return defaultChecklistItems;
    }

    /**
     * Builds one rounded pill per item name on the controls background colour, with 4dp padding
     * and 4dp corner radius.
     */
    public Spannable getItemsSpannable(Context context) {
        float cornersRadius = TypeConversionUtils.convertDpToPixel(4.0f);
        float padding = TypeConversionUtils.convertDpToPixel(4.0f);
        final int conditionBackgroundColor = ContextCompat.getColor(context, R.color.controls_background);
        RoundedCornersBackgroundSpan.TextPartsBuilder textPartsBuilder =
                new RoundedCornersBackgroundSpan.TextPartsBuilder(context);
        textPartsBuilder
                .setTextPadding(padding)
                .setCornersRadius(cornersRadius)
                .setSeparator(RoundedCornersBackgroundSpan.DEFAULT_SEPARATOR);
        int totalChecklistItems = defaultChecklistItems.size();
        for (int i = 0; i < totalChecklistItems; i++) {
            textPartsBuilder.addTextPart(defaultChecklistItems.get(i).getItem(), conditionBackgroundColor);
            if (i < (totalChecklistItems - 1))
                textPartsBuilder.addTextPart("");
            // Shows at most 26 items: at index 25 the loop stops, adding an ellipsis pill when more
            // items follow. With 30 items, items 0 to 25 appear followed by "...".
            if (i == 25 && i < (totalChecklistItems - 1)) {
                textPartsBuilder.addTextPart("...", conditionBackgroundColor);
                break;
            }
        }
        return textPartsBuilder.build();
    }

    public String getName() {
        return name;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Any positive deletedOn counts as deleted; zero means the set is live.
     */
    public boolean isDeleted() {
        return (deletedOn > 0);
    }

    public void setDefaultChecklistItemList(List<DefaultChecklistItem> defaultChecklistItems) {
        this.defaultChecklistItems = defaultChecklistItems;
    }

    /**
     * Appends the item list through its own toString, so each DefaultChecklistItem prints in its
     * compact form.
     */
    @Override
    public String toString() {
        return "DefaultChecklistSet{" +
                "companyID=" + companyID +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", updatedOn=" + updatedOn +
                ", defaultChecklistItemList=" + defaultChecklistItems +
                '}';
    }
}
