/*
 * Runs the app's background jobs against a PortalServer started before each test. Their effects
 * are checked on the portal, read back through the app's own inspection service, and in the local
 * database. Setup signs in as the portal's inspector and runs DownloadInspectionsService, then
 * waits until the checklist inspection is stored with a sync time. Every test therefore starts
 * from a downloaded copy. Workers are enqueued through WorkManager and services are started by
 * Robolectric, and each outcome is polled with await because the work finishes later. The portal
 * is stopped after each test.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Intent;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.StandInServers;
import com.zenvenia.redrabbit.api.DownloadInspectionsService;
import com.zenvenia.redrabbit.api.ExportInspectionCSV;
import com.zenvenia.redrabbit.api.UserDataService;
import com.zenvenia.redrabbit.api.event.UploadContract;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.database.ItemUploadDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.service.RedRabbitFirebaseInstanceIdService;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import standin.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The background jobs around an upload, against the stand-in portal. */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * The checklist inspection the portal serves to this inspector; every test keys its reads and
     * writes on this UUID.
     */
    private static final String CHECKLIST_INSPECTION = "c1a2b3c4-0001-4d5e-8f90-00000000c001";

    private PortalServer portal;

    @Before
    public void signInAndDownload() throws Exception {
        portal = StandInServers.startPortal();
        signIn(StandInServers.INSPECTOR_UUID);
        Robolectric.buildService(DownloadInspectionsService.class).create().startCommand(0, 1);
        // Waits for the stored row and a positive synced time. The null check comes first, so
        // getSyncedOn is never called on a missing row.
        await(() -> stored(CHECKLIST_INSPECTION) != null && stored(CHECKLIST_INSPECTION).getSyncedOn() > 0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * Fetches the portal's current copy synchronously with execute(). An IOException is rethrown
     * unchecked, so the method can be used inside await lambdas.
     */
    private Inspection onPortal(String uuid) {
        try {
            return ((InspectionApp) context).getInspectionService()
                    .getInspection(StandInServers.INSPECTOR_UUID, uuid, 0).execute().body();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The input data holds one string under the given key, and each test passes the key its worker
     * is given the UUID under, Area or ChecklistItem.
     */
    private static void enqueue(Class<? extends androidx.work.Worker> worker, String key, String uuid) {
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putString(key, uuid).build()).build());
    }

    @Test
    public void deletedAreasAndItemsAreReportedToThePortal() throws Exception {
        ChecklistDataSource checklist = new ChecklistDataSource(context);
        checklist.open();
        List<Area> areas = checklist.getAreas(CHECKLIST_INSPECTION);
        // The order of the areas is not relied on. Whichever of the first two is named Bathroom is
        // taken, and the other is used as the kitchen, so exactly two areas are assumed.
        Area bathroom = areas.get(0).getName().equals("Bathroom") ? areas.get(0) : areas.get(1);
        Area kitchen = areas.get(0) == bathroom ? areas.get(1) : areas.get(0);
        ChecklistItem oven = checklist.getChecklistItems(kitchen.getUuid(), false).get(0);
        // The bathroom is marked deleted and removed locally, and the kitchen's first item is
        // deleted, before the workers report both to the portal.
        bathroom.setDeletedOn(System.currentTimeMillis());
        checklist.removeArea(bathroom);
        checklist.deleteChecklistItem(oven);

        enqueue(ChecklistAreaDeletedWorker.class, "Area", bathroom.getUuid());
        enqueue(ChecklistItemDeletedWorker.class, "ChecklistItem", oven.getItemUUID());

        // Done when the portal has one area left holding one item, so the kitchen started with two
        // items there; that remaining area must be the kitchen.
        await(() -> onPortal(CHECKLIST_INSPECTION).getChecklistAreas().size() == 1
                && onPortal(CHECKLIST_INSPECTION).getChecklistAreas().get(0).getChecklistItemList().size() == 1);
        assertEquals("Kitchen", onPortal(CHECKLIST_INSPECTION).getChecklistAreas().get(0).getName());
    }

    @Test
    public void aChangedDateIsSentToThePortal() throws Exception {
        Inspection inspection = stored(CHECKLIST_INSPECTION);
        // A fixed time in milliseconds is stored with a non-zero change time. Once the worker has
        // sent it, the portal holds the same value and the local change time is back to 0.
        inspection.setInspectionDate(1767261600000L);
        inspection.setDateChangedOn(System.currentTimeMillis());
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(inspection);

        WorkerHelper.scheduleInspectionDateSyncWorker(inspection);

        await(() -> onPortal(CHECKLIST_INSPECTION).getInspectionDate() == 1767261600000L);
        await(() -> stored(CHECKLIST_INSPECTION).getInspectionDateChangedOn() == 0);
    }

    @Test
    public void theStateWorkerResetsAStuckUploadAndQueuesItsRetry() throws Exception {
        Inspection inspection = stored(CHECKLIST_INSPECTION);
        // The uploading status together with a contract whose last progress time is 0 makes the
        // upload look stalled.
        inspection.setStatus("UploadingInspection");
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(inspection);
        ItemUploadDataSource uploads = new ItemUploadDataSource(context);
        uploads.open();
        UploadContract stuck = uploads.createUCForInspection(CHECKLIST_INSPECTION);
        stuck.setLastUploadProgressTime(0);
        uploads.updateUploadContract(stuck);

        // The state worker must set the status to Retry and queue the unique work
        // inspection-upload- plus the UUID.
        WorkerHelper.scheduleImmediateInspectionsStateWorker();

        await(() -> stored(CHECKLIST_INSPECTION).isStatus("Retry"));
        await(() -> {
            try {
                // An exception from the future counts as not queued yet, so await keeps polling.
                return !WorkManager.getInstance().getWorkInfosForUniqueWork("inspection-upload-" + CHECKLIST_INSPECTION).get().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void thePushTokenIsKeptAsSyncedOnlyWhenThePortalTakesIt() throws Exception {
        // After the token service runs, the synced token must equal the current Firebase token.
        Robolectric.buildService(RedRabbitFirebaseInstanceIdService.class).create().startCommand(0, 1);
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(UserUtils.getSyncedFCMToken(context)));

        // Signed in as an inspector the portal does not know, sending token-2 must fail and leave
        // the synced token null.
        signIn("an-inspector-the-portal-does-not-know");
        Robolectric.buildService(UserDataService.class, new Intent().putExtra("FCM_TOKEN", "token-2")).create().startCommand(0, 2);
        await(() -> UserUtils.getSyncedFCMToken(context) == null);
    }

    @Test
    public void aCsvCopyOfTheInspectionIsWritten() throws Exception {
        Inspection inspection = stored(CHECKLIST_INSPECTION);
        // The inspection is passed as the InspectionBundle extra, and the CSV is expected under a
        // RedRabbit folder on external storage.
        Robolectric.buildService(ExportInspectionCSV.class, new Intent().putExtra("InspectionBundle", inspection)).create().startCommand(0, 1);

        File folder = new File(Environment.getExternalStorageDirectory(), "RedRabbit");
        // Waits for an item name from the checklist, then checks the address, so both the item
        // rows and the inspection details must be written.
        await(() -> csvText(folder).contains("Shower"));
        assertTrue(csvText(folder).contains("12 Oak Street"));
    }

    /**
     * Joins the text of every .csv file under the folder, at any depth. A missing folder or a read
     * error gives an empty string, so the await keeps polling until the file appears.
     */
    private static String csvText(File folder) {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            StringBuilder text = new StringBuilder();
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) files.filter(p -> p.toString().endsWith(".csv"))::iterator) {
                text.append(new String(Files.readAllBytes(path)));
            }
            return text.toString();
        } catch (IOException e) {
            return "";
        }
    }
}
