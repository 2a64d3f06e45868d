/*
 * Writes a CSV backup of one inspection passed in the intent to a folder under external storage.
 * onHandleIntent sets up the main-thread handler and both data sources, reads the inspection from
 * the "InspectionBundle" extra, then calls exportInspectionCsv. That method builds the folder and
 * file name from property reference, type and inspection date, then writes an inspection line
 * followed by either its checklist items or its defects. Failures are reported as BackupEvents on
 * the bus through the main thread; a successful export posts nothing.
 */
package com.zenvenia.redrabbit.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.event.BackupEvent;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.CSVUtils;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.FileUtils;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class ExportInspectionCSV extends IntentService {

    private static final String logTag = LogUtils.makeLogTag("ExportCSV");
    private ChecklistDataSource checklistDataSource;
    private DefectDataSource defectDataSource;
    private Handler handler;
    private Inspection inspection;

    public ExportInspectionCSV() {
        super("ExportInspection");
    }

    private void exportInspectionCsv() {
        String formattedDateString = DateUtils.toFileNameFormat(inspection.getInspectionDate());
        // The path is RedRabbit/<property reference>/<type>_<daily folder name>/backup, passed
        // through safeDirectoryPath and resolved under the external storage directory.
        String folderPath = FileUtils.safeDirectoryPath("RedRabbit" + File.separator + inspection.getPropertyReference() +
                File.separator + inspection.getType() + "_" +
                DateUtils.toDailyFolderName(inspection.getInspectionDate()) + File.separator + "backup");

        File appFolder = new File(Environment.getExternalStorageDirectory(), folderPath);

        //Create app folder on device to export images and csv files
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }

        // For example, reference R1, type T and formatted date D give R1_T_D, which safeFileName
        // cleans before .csv is added.
        String backupName = inspection.getPropertyReference() + "_" + inspection.getType() + "_" + formattedDateString;
        String csvFileName = FileUtils.safeFileName(backupName) + ".csv";

        File csvFile = new File(appFolder, csvFileName);

        try {
            // createNewFile returns false when the file already exists, so the exists check lets
            // an earlier backup's file be reused; FileWriter without append then truncates it and
            // the new content replaces the old.
            if (csvFile.createNewFile() || csvFile.exists()) {
                FileWriter fileWriter = new FileWriter(csvFile);

                // The first line is always the inspection itself; the following lines depend on
                // the report kind.
                CSVUtils.writeLine(fileWriter, inspection.toCSV());

                if (inspection.isChecklistReport()) {
                    List<ChecklistItem> checklistItems = loadChecklistItems();

                    for (ChecklistItem checklistItem : checklistItems) {
                        CSVUtils.writeLine(fileWriter, checklistItem.toCSV());
                    }
                } else {
                    List<Defect> defects = loadDefects();

                    for (Defect defect : defects) {
                        CSVUtils.writeLine(fileWriter, defect.toCSV());
                    }
                }

                fileWriter.flush();
                fileWriter.close();

            } else {
                postEvent(new BackupEvent("Inspection csv backup failed", false));
            }
        } catch (IOException e) {
            postEvent(new BackupEvent("Inspection csv backup failed", false));
            e.printStackTrace();
        }
    }

    private List<ChecklistItem> loadChecklistItems() {
        // Each loader opens its data source just before querying; both sources are created in
        // onHandleIntent, so the loaders must not run before it.
        checklistDataSource.open();
        return checklistDataSource.getChecklistItemsForInspection(inspection.getInspectionUUID());
    }

    private List<Defect> loadDefects() {
        defectDataSource.open();
        return defectDataSource.findAll(inspection, "ALL");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handler = new Handler(Looper.getMainLooper());
        checklistDataSource = new ChecklistDataSource(this);
        defectDataSource = new DefectDataSource(this);

        // The intent must carry the inspection under this key; a missing extra makes the toString
        // call below throw.
        inspection = intent.getParcelableExtra("InspectionBundle");

        LOGI(logTag, inspection.toString());

        exportInspectionCsv();
    }

    /**
     * Uses the handler created in onHandleIntent so the bus post runs on the main thread.
     */
    private void postEvent(final BackupEvent backupEvent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InspectionApp.bus.post(backupEvent);
            }
        });
    }
}
