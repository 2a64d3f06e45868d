/*
 * Uploads the defects of one inspection that the local store returns for "UPLOAD", with one
 * blocking request per defect, and writes each result back to the store. uploadDefects runs the
 * loop, uploadDefect turns a defect into the portal's defect form call, and saveDefect saves the
 * new sync state. All three share one data source, which each path opens before it uses it.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;

import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Uploads an inspection's pending defects and records their sync state
 * in the local DB.
 */
class DefectApiService extends ApiService {
    /**
     * Created once per service instance and opened again in uploadDefects and in saveDefect before
     * each use.
     */
    private DefectDataSource defectDataSource;

    DefectApiService(Context c) {
        super(c);
        defectDataSource = new DefectDataSource(c);
    }

    private Response<ResponseBody> uploadDefect(Defect defect,
                                                String propertyName) throws IOException {
        // execute() blocks the calling thread until the portal answers or the connection fails.
        // The property name comes from the caller's inspection, not from the defect.
        return inspectionService.postDefect(defect.getDefectUUID(),
                defect.getInspectionUUID(),
                defect.getPropertyUUID(),
                propertyName,
                defect.getStatus(),
                defect.getDescription(),
                defect.getLocation(),
                defect.isActionDefectAsString(),
                defect.getItem(),
                defect.getCause(),
                defect.getComments(),
                defect.getInspectionDate(),
                defect.getInspectionType(),
                defect.getCreatedOn()).execute();
    }

    // Returns false only if an upload failed with a network error;
    // if there are no defects, it returns true.
    boolean uploadDefects(Inspection inspection) {
        defectDataSource.open();
        boolean defectsSync = true;

        List<Defect> defects = defectDataSource.findAll(inspection, "UPLOAD");

        for (Defect defect : defects) {
            try {
                // A reply that is not successful leaves the defect's state as it was and does not
                // clear defectsSync. Only the synced case is saved.
                if (uploadDefect(defect, inspection.getPropertyReference()).isSuccessful()) {
                    defect.setSynced();
                    saveDefect(defect);
                }
            } catch (IOException e) {
                // An IOException marks only this defect as failed and saves it. The loop then goes
                // on with the remaining defects, and the whole call returns false.
                e.printStackTrace();
                defectsSync = false;
                defect.setSyncFailed();
                saveDefect(defect);
            }
        }

        return defectsSync;
    }

    private void saveDefect(Defect defect) {
        defectDataSource.open();
        defectDataSource.update(defect);
    }
}
