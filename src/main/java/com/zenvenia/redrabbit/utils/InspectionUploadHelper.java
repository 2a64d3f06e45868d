/*
 * Keeps one upload-tracking row per inspection in ItemUploadDataSource.
 * createInspectionUploadEntry runs when an upload starts and either creates the row or marks the
 * existing one as a busy retry. updateInspectionUploadEntry and updateUploadContract write later
 * changes back, and removeInspectionUploadEntry deletes the row. Every method calls open on the
 * shared data source before using it.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;

import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.database.ItemUploadContract;
import com.zenvenia.redrabbit.database.ItemUploadDataSource;

import java.util.List;

import static com.zenvenia.redrabbit.utils.LogUtils.makeLogTag;

public class InspectionUploadHelper {

    private ItemUploadDataSource uploadDataSource;

    /**
     * "ManageInspectionUpload" has 22 characters, over the 13 allowed, so the tag is
     * "redrabbit_ManageInspec".
     */
    public static final String TAG = makeLogTag("ManageInspectionUpload");

    public InspectionUploadHelper(Context context){
        uploadDataSource = new ItemUploadDataSource(context);
    }

    private UploadContract getExistingContract(String inspectionUUID){
        LogUtils.LOGI(TAG,"Get Existing Contract For Inspection " + inspectionUUID);

        uploadDataSource.open();

        return uploadDataSource.getExistingUpload(inspectionUUID);

    }

    /**
     * Reuses an existing entry as a retry: retries go up, the start time is reset and the status
     * becomes busy. Otherwise a new entry is created. The stored contract is returned either way.
     */
    public UploadContract createInspectionUploadEntry(String inspectionUUID){

        UploadContract uploadContract = getExistingContract(inspectionUUID);

        // The lookup above opens the source itself, and it is opened again here before the create
        // or update.
        uploadDataSource.open();
        if (uploadContract == null) {
            LogUtils.LOGI(TAG,"Creating Inspection Upload Entry For " + inspectionUUID);

            uploadContract = uploadDataSource.createUCForInspection(inspectionUUID);
        }else{
            LogUtils.LOGI(TAG,"Updating Inspection Upload Entry For " + inspectionUUID);

            uploadContract.updateNumberOfRetries();
            uploadContract.updateStartTime();
            uploadContract.setUploadStatus(ItemUploadContract.STATUS_BUSY);

            uploadDataSource.updateUploadContract(uploadContract);
        }

        return uploadContract;
    }

    public void printAll(){
        uploadDataSource.open();
        List<UploadContract> allUploads = uploadDataSource.getAllUploads();

        for (UploadContract uc : allUploads){
            // setUploadStats fills each contract before it is logged. LogUtils.LOGI has an empty
            // body, so these lines produce no log output.
            uploadDataSource.setUploadStats(uc);
            LogUtils.LOGI(TAG,uc.toString());
        }
    }

    public void removeInspectionUploadEntry(String inspectionUUID){
        LogUtils.LOGI(TAG,"Delete inspection upload entry " + inspectionUUID );
        uploadDataSource.open();
        uploadDataSource.removeUploadEntry(inspectionUUID);
    }

    public void updateInspectionUploadEntry(UploadContract contract, int status){
        LogUtils.LOGI(TAG,"Updating Inspection Upload Entry For " + contract.getInspectionUUID() + " with status="+status);
        // The contract is changed in memory first, so the caller's object and the stored row agree
        // after this call.
        contract.updateStatus(status);
        uploadDataSource.open();
        uploadDataSource.updateUploadContract(contract);
    }

    /**
     * Persists whatever the caller has already set on the contract without changing its status.
     */
    public void updateUploadContract(UploadContract uploadContract){
        uploadDataSource.open();
        uploadDataSource.updateUploadContract(uploadContract);
    }


}
