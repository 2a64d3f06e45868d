/*
 * Uploads an area's pending checklist items one at a time with blocking calls, marking each synced
 * in the local database once the server accepts it. It also posts a single deleted item and
 * removes it locally on success.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;

import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ChecklistItemApiService extends ApiService {
    private ChecklistDataSource checklistDataSource;

    public ChecklistItemApiService(Context context) {
        super(context);
        checklistDataSource = new ChecklistDataSource(context);
    }

    /**
     * Sends the item's full state, delete flag included, in one synchronous request.
     */
    private Response<ResponseBody> postItem(ChecklistItem item) throws IOException {
        return inspectionService.postChecklistItem(
                inspectorUUID,
                item.getItemUUID(),
                item.getAreaUUID(),
                item.getInspectionUUID(),
                item.getArea(),
                item.getItem(),
                item.getSequenceNumber(),
                item.getCleanliness(),
                item.getDamage(),
                item.getFunctioning(),
                item.getCondition(),
                item.getComments(),
                item.getRecommendation(),
                item.getDeleteFlag(),
                item.getUpdatedOn(),
                item.getVerifiedOn(),
                item.getCreatedOn(),
                item.getVerifiedFlag()
        ).execute();
    }

    private void saveItem(ChecklistItem item) {
        checklistDataSource.open();
        checklistDataSource.updateChecklistItem(item);
    }

    /**
     * Stops at the first rejected or failed item and returns false, so later items stay pending;
     * an area with nothing to upload returns true. Example: with three pending items where the
     * second fails, only the first is marked synced.
     */
    boolean syncItems(Area area) {
        boolean success = true;
        checklistDataSource.open();
        for (ChecklistItem item : checklistDataSource.getChecklistItemsForUpload(area.getUuid())) {
            try {
                Response<ResponseBody> response = postItem(item);
                success = response.isSuccessful();
                if (success) {
                    item.setSynced();
                    saveItem(item);
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            if (!success){
                break;
            }
        }
        return success;
    }

    public void postDeletedChecklistItem(ChecklistItem item) throws IOException {
        // A rejected response leaves the local item in place, and a network error goes to the
        // caller.
        Response<ResponseBody> response = postItem(item);
        if (response.isSuccessful()) {
            removeItem(item);
        }
    }

    private void removeItem(ChecklistItem item) {
        checklistDataSource.open();
        checklistDataSource.deleteChecklistItem(item.getItemUUID(), System.currentTimeMillis());
    }
}
